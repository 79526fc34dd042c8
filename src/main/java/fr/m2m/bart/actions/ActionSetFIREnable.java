/*
 * Switches the FIR setting on (true) or off (false).
 */
package fr.m2m.bart.actions;

public class ActionSetFIREnable extends ActionBaseSet<Boolean> {
  public ActionSetFIREnable(boolean firEnable) {
    super(firEnable);
  }
}
