/*
 * Stops the test run, with no data passed either way.
 */
package fr.m2m.bart.actions;

public class ActionStopTest extends ActionBaseVoid {
}
