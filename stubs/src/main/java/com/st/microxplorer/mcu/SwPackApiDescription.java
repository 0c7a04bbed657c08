/* Stand-in for the host application's software pack API description, not the real host: a plain type. */
package com.st.microxplorer.mcu;

/**
 * Description of one API of a software pack mode, as a plug-in gives it to the host.
 */
public interface SwPackApiDescription {
}
