/* Stand-in for the host application's GUI event names interface, not the real host: a marker type. */
package com.st.microxplorer.util;

/**
 * Marks a class that takes part in the host's GUI change events.
 */
public interface GuiChangeEvents {
}
