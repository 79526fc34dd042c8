/*
 * Base for device-wide writes: the value is fixed at construction, and nothing comes back (Void).
 */
package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

public abstract class ActionBaseSet<T> implements IAction<T, Void> {
  private final T parameter;

  protected ActionBaseSet(T parameter) {
    this.parameter = parameter;
  }

  public T getParameter() {
    return parameter;
  }
}
