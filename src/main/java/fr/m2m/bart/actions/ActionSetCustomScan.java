/*
 * The parameter nests a list of shots, each holding two channel sets; for example, [[{0,1},{2}]]
 * is one shot.
 */
package fr.m2m.bart.actions;

import java.util.List;
import java.util.Set;

/** A salvo: one [TX channels, RX channels] pair a shot, with 0-based channels. */
public class ActionSetCustomScan extends ActionBaseSet<List<List<Set<Integer>>>> {
  public ActionSetCustomScan(List<List<Set<Integer>>> salvo) {
    super(salvo);
  }
}
