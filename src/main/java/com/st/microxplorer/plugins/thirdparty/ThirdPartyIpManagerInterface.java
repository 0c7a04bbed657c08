/*
 * Contract for pushing model pack selections into MCU third-party IPs, restoring saved IPs, and
 * rebuilding the model from IPs of a loaded project.
 */
package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.plugins.thirdparty.model.ModelPack;

import java.util.List;

public interface ThirdPartyIpManagerInterface {

    List<ThirdPartySw> restore(List<ThirdPartySw> ips);

    void updatePacks(List<ModelPack> packList, List<String> addedOrModifiedPacks, List<String> removedPacks);

    List<ThirdPartySw> getIpInUse();

    int updateModelDuringProjectLoad();

    boolean updateModel(ThirdPartySw ip);

}
