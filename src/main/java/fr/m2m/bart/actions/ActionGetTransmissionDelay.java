/*
 * Reads the transmission delay of one channel as a Double.
 */
package fr.m2m.bart.actions;

public class ActionGetTransmissionDelay extends ActionBaseChannelGet<Double> {
  public ActionGetTransmissionDelay(int channelIndex) {
    super(channelIndex);
  }
}
