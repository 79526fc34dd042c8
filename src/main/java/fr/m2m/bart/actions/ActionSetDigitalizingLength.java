/*
 * Sets the digitalizing length; the double is boxed into a Double parameter.
 */
package fr.m2m.bart.actions;

public class ActionSetDigitalizingLength extends ActionBaseSet<Double> {
  public ActionSetDigitalizingLength(double digitalizingLength) {
    super(digitalizingLength);
  }
}
