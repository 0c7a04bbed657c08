/* Stand-in for the host application's plug-in tool bar interface, not the real host: a plain type. */
package com.st.microxplorer.plugin;

/**
 * Tool bar a plug-in may add buttons to; the stand-in host has none.
 */
public interface IPluginToolBar {
}
