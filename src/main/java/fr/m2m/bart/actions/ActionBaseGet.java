/*
 * Base for device-wide reads that take no input (Void); the result stays null until setResult is
 * called.
 */
package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/** Reads a value, which the acquisition program hands back with setResult. */
public abstract class ActionBaseGet<T> implements IAction<Void, T> {
  private T result;

  public T getResult() {
    return result;
  }

  public void setResult(T result) {
    this.result = result;
  }
}
