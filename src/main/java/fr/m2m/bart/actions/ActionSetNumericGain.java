/*
 * Sets the numeric gain as one device-wide Double value.
 */
package fr.m2m.bart.actions;

public class ActionSetNumericGain extends ActionBaseSet<Double> {
  public ActionSetNumericGain(double numericGain) {
    super(numericGain);
  }
}
