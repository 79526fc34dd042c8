/*
 * Has a single method, so a lambda or method reference can implement it, as the test does.
 */
package fr.m2m.bart.interfaces;

import fr.m2m.bart.actions.EnumActionErrCode;

/** Implemented by the acquisition program, which executes each action the server receives. */
public interface IProtocolServerEvents {
  EnumActionErrCode processAction(IAction<?, ?> action);
}
