/*
 * Contract for a server that takes one client on a port, reports whether that client is still
 * connected, and can drop it.
 */
package fr.m2m.bart.interfaces;

public interface IBartProtocolServer {
  /** Waits for a client on the port and serves it once the finalizer accepts it. */
  boolean connect(int port, IConnectionFinalizer connectionFinalizer);

  boolean isConnected();

  void disconnect();

  interface IConnectionFinalizer {
    /** Tells whether the client just accepted is kept. */
    boolean run();
  }
}
