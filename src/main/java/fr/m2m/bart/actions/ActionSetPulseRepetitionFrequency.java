/*
 * Sets the pulse repetition frequency as one device-wide Double value.
 */
package fr.m2m.bart.actions;

public class ActionSetPulseRepetitionFrequency extends ActionBaseSet<Double> {
  public ActionSetPulseRepetitionFrequency(double pulseRepetitionFrequency) {
    super(pulseRepetitionFrequency);
  }
}
