package fr.m2m.bart.actions;

/** The active channel, 0-based, or -1 when there is none. */
public class ActionGetTransmissionChannelActive extends ActionBaseGet<Integer> {
}
