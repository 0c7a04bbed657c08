/* Stand-in for the host application's software pack component description, not the real host. */
package com.st.microxplorer.mcu;

/**
 * Description of one selected component of a software pack mode, as a plug-in gives it to the host.
 */
public interface SwPackComponentDescription {

  /** @return the component vendor */
  String getVendor();

  /** @return the component group */
  String getGroup();

  /** @return the component sub group */
  String getSubgroup();

  /** @return the component variant, "" when none */
  String getVariant();

  /** @return the name of the IP reference parameter that selects the component */
  String getRefParamName();
}
