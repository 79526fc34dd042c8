package fr.m2m.bart.actions;

/** The A-scans of all channels, one row a channel. */
public class ActionGetAllAScanF extends ActionBaseGet<float[][]> {
}
