/*
 * Sets the voltage as one device-wide Double value.
 */
package fr.m2m.bart.actions;

public class ActionSetVoltage extends ActionBaseSet<Double> {
  public ActionSetVoltage(double voltage) {
    super(voltage);
  }
}
