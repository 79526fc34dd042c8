/*
 * Stand-in for the outside logging library that the host program ships (no registry serves it):
 * printLn prints the line on standard output.
 */
package fr.cea.impact.core;

public class LogSettings {
  public static void printLn(String line) {
    System.out.println(line);
  }
}
