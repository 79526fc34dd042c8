/*
 * Sets the general gain as one device-wide Double value.
 */
package fr.m2m.bart.actions;

public class ActionSetGainGeneral extends ActionBaseSet<Double> {
  public ActionSetGainGeneral(double gainGeneral) {
    super(gainGeneral);
  }
}
