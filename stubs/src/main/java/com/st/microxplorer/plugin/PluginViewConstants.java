/* Stand-in for the host application's plug-in constants interface, not the real host: no constant is used. */
package com.st.microxplorer.plugin;

/**
 * Constants shared by the host and its plug-ins.
 */
public interface PluginViewConstants {
}
