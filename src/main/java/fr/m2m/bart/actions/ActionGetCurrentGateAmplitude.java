/*
 * Reads the current gate amplitude of one channel as a Double.
 */
package fr.m2m.bart.actions;

public class ActionGetCurrentGateAmplitude extends ActionBaseChannelGet<Double> {
  public ActionGetCurrentGateAmplitude(int channelIndex) {
    super(channelIndex);
  }
}
