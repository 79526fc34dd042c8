/*
 * Sets the pulse width as one device-wide Double value.
 */
package fr.m2m.bart.actions;

public class ActionSetPulseWidth extends ActionBaseSet<Double> {
  public ActionSetPulseWidth(double pulseWidth) {
    super(pulseWidth);
  }
}
