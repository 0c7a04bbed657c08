/* Stand-in for the host application's software pack diagnostic severity, not the real host. */
package com.st.microxplorer.mcu;

/**
 * Severity of a software pack component diagnostic, lowest first.
 */
public enum SwPackDiagnosticSeverity {
  NONE, MINOR, MEDIUM, MAJOR
}
