/*
 * Reaches the listener when a client asks to disconnect or drops.
 */
package fr.m2m.bart.actions;

public class ActionDisconnect extends ActionBaseVoid {
}
