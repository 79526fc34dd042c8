/*
 * Reads the analogic gain as one device-wide Double.
 */
package fr.m2m.bart.actions;

public class ActionGetAnalogicGain extends ActionBaseGet<Double> {
}
