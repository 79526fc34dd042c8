/*
 * Reads the digitalizing length as one device-wide Double.
 */
package fr.m2m.bart.actions;

public class ActionGetDigitalizingLength extends ActionBaseGet<Double> {
}
