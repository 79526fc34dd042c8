/*
 * Sets the reception delay of one channel, given with its index.
 */
package fr.m2m.bart.actions;

public class ActionSetReceptionDelay extends ActionBaseChannelSet<Double> {
  public ActionSetReceptionDelay(int channelIndex, double delay) {
    super(channelIndex, delay);
  }
}
