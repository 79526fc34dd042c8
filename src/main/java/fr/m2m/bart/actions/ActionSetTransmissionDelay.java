/*
 * Sets the transmission delay of one channel, given with its index.
 */
package fr.m2m.bart.actions;

public class ActionSetTransmissionDelay extends ActionBaseChannelSet<Double> {
  public ActionSetTransmissionDelay(int channelIndex, double delay) {
    super(channelIndex, delay);
  }
}
