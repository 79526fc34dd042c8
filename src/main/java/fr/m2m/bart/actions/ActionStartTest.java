/*
 * Starts the test run, with no data passed either way.
 */
package fr.m2m.bart.actions;

public class ActionStartTest extends ActionBaseVoid {
}
