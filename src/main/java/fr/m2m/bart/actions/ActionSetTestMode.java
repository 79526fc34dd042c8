/*
 * Selects the test mode as one EnumTestMode constant.
 */
package fr.m2m.bart.actions;

public class ActionSetTestMode extends ActionBaseSet<EnumTestMode> {
  public ActionSetTestMode(EnumTestMode testMode) {
    super(testMode);
  }
}
