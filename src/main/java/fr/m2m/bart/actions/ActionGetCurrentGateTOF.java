/*
 * Reads the current gate TOF of one channel as a Double.
 */
package fr.m2m.bart.actions;

public class ActionGetCurrentGateTOF extends ActionBaseChannelGet<Double> {
  public ActionGetCurrentGateTOF(int channelIndex) {
    super(channelIndex);
  }
}
