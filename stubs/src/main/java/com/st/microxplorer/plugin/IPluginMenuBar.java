/* Stand-in for the host application's plug-in menu bar interface, not the real host: a plain type. */
package com.st.microxplorer.plugin;

/**
 * Menu bar a plug-in may add items to; the stand-in host has none.
 */
public interface IPluginMenuBar {
}
