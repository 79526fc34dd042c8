/*
 * Reads one channel's A-scan as boxed Integer samples.
 */
package fr.m2m.bart.actions;

public class ActionGetAScan extends ActionBaseChannelGet<Integer[]> {
  public ActionGetAScan(int channelIndex) {
    super(channelIndex);
  }
}
