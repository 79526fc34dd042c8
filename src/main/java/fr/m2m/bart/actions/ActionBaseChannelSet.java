/*
 * Base for per-channel writes: the channel and the value are both fixed at construction and only
 * read afterwards.
 */
package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/** Sets a value on one 0-based channel. */
public abstract class ActionBaseChannelSet<T> implements IAction<T, Void> {
  private final int channelIndex;
  private final T parameter;

  protected ActionBaseChannelSet(int channelIndex, T parameter) {
    this.channelIndex = channelIndex;
    this.parameter = parameter;
  }

  public int getChannelIndex() {
    return channelIndex;
  }

  public T getParameter() {
    return parameter;
  }
}
