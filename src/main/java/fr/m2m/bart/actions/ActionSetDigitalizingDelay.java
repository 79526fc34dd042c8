/*
 * Sets the digitalizing delay; the double is boxed into a Double parameter.
 */
package fr.m2m.bart.actions;

public class ActionSetDigitalizingDelay extends ActionBaseSet<Double> {
  public ActionSetDigitalizingDelay(double digitalizingDelay) {
    super(digitalizingDelay);
  }
}
