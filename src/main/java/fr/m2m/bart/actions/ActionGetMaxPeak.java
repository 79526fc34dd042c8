/*
 * Reads the maximum peak of one channel as a Double.
 */
package fr.m2m.bart.actions;

public class ActionGetMaxPeak extends ActionBaseChannelGet<Double> {
  public ActionGetMaxPeak(int channelIndex) {
    super(channelIndex);
  }
}
