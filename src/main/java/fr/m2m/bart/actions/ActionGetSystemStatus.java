/*
 * Reads the system status as a Boolean, which stays null until set.
 */
package fr.m2m.bart.actions;

public class ActionGetSystemStatus extends ActionBaseGet<Boolean> {
}
