/*
 * Reads the coder values as a Double array, with no channel.
 */
package fr.m2m.bart.actions;

public class ActionGetCodersValues extends ActionBaseGet<Double[]> {
}
