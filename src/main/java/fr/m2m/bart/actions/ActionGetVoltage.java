/*
 * Reads the voltage as one device-wide Double.
 */
package fr.m2m.bart.actions;

public class ActionGetVoltage extends ActionBaseGet<Double> {
}
