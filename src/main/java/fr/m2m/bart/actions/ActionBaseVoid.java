/*
 * getParameter always returns null, the only value the Void type can hold.
 */
package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/** An action with neither parameter nor result. */
public abstract class ActionBaseVoid implements IAction<Void, Void> {
  public Void getParameter() {
    return null;
  }
}
