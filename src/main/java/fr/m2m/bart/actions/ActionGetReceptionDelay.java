/*
 * Reads the reception delay of one channel as a Double.
 */
package fr.m2m.bart.actions;

public class ActionGetReceptionDelay extends ActionBaseChannelGet<Double> {
  public ActionGetReceptionDelay(int channelIndex) {
    super(channelIndex);
  }
}
