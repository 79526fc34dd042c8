/*
 * Reads the digitalizing delay as one device-wide Double.
 */
package fr.m2m.bart.actions;

public class ActionGetDigitalizingDelay extends ActionBaseGet<Double> {
}
