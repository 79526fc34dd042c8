/*
 * Selects the single transmission channel in use; the parameter is that channel.
 */
package fr.m2m.bart.actions;

/** The active channel, 0-based. */
public class ActionSetTransmissionChannelActive extends ActionBaseSet<Integer> {
  public ActionSetTransmissionChannelActive(int channelIndex) {
    super(channelIndex);
  }
}
