/*
 * Sets the analogic gain; the double is boxed into the Double parameter.
 */
package fr.m2m.bart.actions;

public class ActionSetAnalogicGain extends ActionBaseSet<Double> {
  public ActionSetAnalogicGain(double analogicGain) {
    super(analogicGain);
  }
}
