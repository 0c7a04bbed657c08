/* Stand-in for the host application's system event names interface, not the real host: a marker type. */
package com.st.microxplorer.mxsystem;

/**
 * Marks a class that listens to the host's system change events (see {@link MxSystem}).
 */
public interface MxSystemChangeEvents {
}
