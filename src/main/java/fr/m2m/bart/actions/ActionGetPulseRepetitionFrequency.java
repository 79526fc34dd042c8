/*
 * Reads the pulse repetition frequency as one device-wide Double.
 */
package fr.m2m.bart.actions;

public class ActionGetPulseRepetitionFrequency extends ActionBaseGet<Double> {
}
