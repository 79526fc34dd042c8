/*
 * Sets the sampling frequency as one device-wide Double value.
 */
package fr.m2m.bart.actions;

public class ActionSetSamplingFrequency extends ActionBaseSet<Double> {
  public ActionSetSamplingFrequency(double samplingFrequency) {
    super(samplingFrequency);
  }
}
