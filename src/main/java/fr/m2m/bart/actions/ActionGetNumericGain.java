/*
 * Reads the numeric gain as one device-wide Double.
 */
package fr.m2m.bart.actions;

public class ActionGetNumericGain extends ActionBaseGet<Double> {
}
