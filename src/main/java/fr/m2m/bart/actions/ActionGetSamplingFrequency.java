/*
 * Reads the sampling frequency as one device-wide Double.
 */
package fr.m2m.bart.actions;

public class ActionGetSamplingFrequency extends ActionBaseGet<Double> {
}
