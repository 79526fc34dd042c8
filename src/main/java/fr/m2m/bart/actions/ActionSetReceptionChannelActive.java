/*
 * Selects the single reception channel in use; the parameter is that channel.
 */
package fr.m2m.bart.actions;

/** The active channel, 0-based. */
public class ActionSetReceptionChannelActive extends ActionBaseSet<Integer> {
  public ActionSetReceptionChannelActive(int channelIndex) {
    super(channelIndex);
  }
}
