/*
 * Declares the pack requests handled by the third-party plugin. Most requests take an untyped
 * Object whose shape the implementer checks. Add, remove and state changes return lists of
 * PackFailure, populate and label requests return an EngineStatus, and the pack-in-use check
 * returns an int.
 */
package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.plugins.thirdparty.engine.EngineStatus;
import com.st.microxplorer.plugins.thirdparty.engine.PackFailure;
import com.st.microxplorer.plugins.thirdparty.xml.SoftwarePackStatus;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;

import java.util.List;
import java.util.Map;

public interface ThirdPartyPackRequestProcessorInterface {
  EngineStatus populateSwPack(Object paramTask);

  List<PackFailure> addSoftwarePack(Object paramTask, boolean mcuFiltering, Map<String, XmlPack> packMap);

  List<PackFailure> addIntegratedSoftwarePack(Object paramTask, Map<String, XmlPack> packMap);

  List<PackFailure> removeSoftwarePack(Object paramTask,boolean forcedRemove, Map<String, XmlPack> packMap);

  List<String> getAllSoftwarePackWithNewItems(Object paramTask);

  EngineStatus setLabelMadeForStm32(Object paramTask);

  EngineStatus removeLabelMadeForStm32(Object paramTask);

  List<String> getListOfPackNotPopulated();

  int checkPackInUse(Object paramTask);

  List<PackFailure> setPopulateState(List<String> swPacks, SoftwarePackStatus state);
}
