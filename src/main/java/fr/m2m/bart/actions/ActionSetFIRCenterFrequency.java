/*
 * Sets the FIR center frequency as one device-wide Double value.
 */
package fr.m2m.bart.actions;

public class ActionSetFIRCenterFrequency extends ActionBaseSet<Double> {
  public ActionSetFIRCenterFrequency(double firCenterFrequency) {
    super(firCenterFrequency);
  }
}
