/* Stand-in for the host application's software pack mode description, not the real host. */
package com.st.microxplorer.mcu;

import com.st.components.pdscmanager.xml.apis.Api;

import java.util.List;

/**
 * Description of one mode of a software pack IP: its components and APIs.
 */
public interface SwPackModeDescription {

  /** @return the mode name */
  String getModeName();

  /**
   * @param path the pack folder
   */
  void setRepository(String path);

  /**
   * @param object the component to describe
   * @return true when it was added
   */
  boolean addComponentDescription(Object object);

  /** @return the component descriptions, a mutable list */
  List<SwPackComponentDescription> getComponentDescriptions();

  /**
   * @param apis the pack APIs to describe
   */
  void addApiDescriptions(List<Api> apis);

  /** @return the API descriptions, a mutable list */
  List<SwPackApiDescription> getApiDescriptions();
}
