/*
 * Reads one channel's A-scan as primitive float samples.
 */
package fr.m2m.bart.actions;

public class ActionGetAScanF extends ActionBaseChannelGet<float[]> {
  public ActionGetAScanF(int channelIndex) {
    super(channelIndex);
  }
}
