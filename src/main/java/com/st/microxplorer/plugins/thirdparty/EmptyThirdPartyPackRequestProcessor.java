/*
 * Supplies a placeholder pack request processor that does no pack work. Each status-returning call
 * answers EngineStatus.ERROR, failure lists come back as immutable empty lists from
 * Collections.emptyList, and name lists come back as new empty ArrayLists. checkPackInUse answers
 * 0. One instance is shared through getInstance, while the protected constructor still lets a
 * subclass override selected calls.
 */
package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.plugins.thirdparty.engine.EngineStatus;
import com.st.microxplorer.plugins.thirdparty.engine.PackFailure;
import com.st.microxplorer.plugins.thirdparty.xml.SoftwarePackStatus;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EmptyThirdPartyPackRequestProcessor implements ThirdPartyPackRequestProcessorInterface {

  private static EmptyThirdPartyPackRequestProcessor instance = null;

  protected EmptyThirdPartyPackRequestProcessor() {
  }

  @Override
  public EngineStatus populateSwPack(Object paramTask) {
    // Reports ERROR because nothing gets populated here.
    return EngineStatus.ERROR;
  }

  @Override
  public List<PackFailure> addSoftwarePack(Object paramTask, boolean mcuFiltering, Map<String, XmlPack> allPacks) {
    // The returned list is immutable, so a caller that adds failures to it gets an
    // UnsupportedOperationException.
    return Collections.emptyList();
  }

  @Override
  public List<PackFailure> addIntegratedSoftwarePack(Object paramTask, Map<String, XmlPack> allPacks) {
    return Collections.emptyList();
  }

  @Override
  public List<PackFailure> removeSoftwarePack(Object paramTask, boolean removeForced, Map<String, XmlPack> allPacks) {
    return Collections.emptyList();
  }

  @Override
  public List<String> getAllSoftwarePackWithNewItems(Object paramTask) {
    return new ArrayList<>(0);
  }

  @Override
  public EngineStatus setLabelMadeForStm32(Object paramTask) {
    return EngineStatus.ERROR;
  }

  @Override
  public EngineStatus removeLabelMadeForStm32(Object paramTask) {
    return EngineStatus.ERROR;
  }

  @Override
  public List<String> getListOfPackNotPopulated() {
    return new ArrayList<>(0);
  }

  @Override
  public int checkPackInUse(Object paramTask) {
    return 0;
  }

  @Override
  public List<PackFailure> setPopulateState(List<String> libNames, SoftwarePackStatus populatedState) {
    return Collections.emptyList();
  }

  /**
   * Return an instance of the class
   *
   * @return return an instance of the class
   */
  public static EmptyThirdPartyPackRequestProcessor getInstance() {
    // Created on the first call; later calls return the same object.
    if (instance == null) {
      instance = new EmptyThirdPartyPackRequestProcessor();
    }
    return instance;
  }

}
