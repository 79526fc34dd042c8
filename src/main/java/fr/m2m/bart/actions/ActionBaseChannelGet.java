/*
 * Base for per-channel reads: the channel is fixed when the action is built, while the result is
 * filled in later by whoever processes it.
 */
package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/** Reads a value of one 0-based channel, which the acquisition program hands back with setResult. */
public abstract class ActionBaseChannelGet<T> implements IAction<Integer, T> {
  private final int channelIndex;
  /**
   * Null until setResult is called, and stays null if it never is.
   */
  private T result;

  protected ActionBaseChannelGet(int channelIndex) {
    this.channelIndex = channelIndex;
  }

  public int getChannelIndex() {
    return channelIndex;
  }

  public T getResult() {
    return result;
  }

  public void setResult(T result) {
    this.result = result;
  }
}
