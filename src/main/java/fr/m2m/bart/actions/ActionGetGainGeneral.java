/*
 * Reads the general gain as one device-wide Double.
 */
package fr.m2m.bart.actions;

public class ActionGetGainGeneral extends ActionBaseGet<Double> {
}
