/*
 * Reads the pulse width as one device-wide Double.
 */
package fr.m2m.bart.actions;

public class ActionGetPulseWidth extends ActionBaseGet<Double> {
}
