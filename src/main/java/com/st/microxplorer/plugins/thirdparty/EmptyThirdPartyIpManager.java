/*
 * Supplies a do-nothing third-party IP manager shared through one lazily created instance: updates
 * are ignored, queries return new empty lists, and the model update calls report 0 or false.
 */
package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.plugins.thirdparty.model.ModelPack;

import java.util.ArrayList;
import java.util.List;

public class EmptyThirdPartyIpManager implements ThirdPartyIpManagerInterface{
  private static EmptyThirdPartyIpManager instance=null;
  private EmptyThirdPartyIpManager()
  {

  }

  @Override
  public void updatePacks(List<ModelPack> listOfModelPack, List<String> workingList, List<String> inProgressList) {

  }

  @Override
  public List<ThirdPartySw> getIpInUse() {
    return new ArrayList<>(0);
  }

  @Override
  public List<ThirdPartySw> restore(List<ThirdPartySw> packsFoundInProject) {
    return new ArrayList<>(0);
  }

  @Override
  public int updateModelDuringProjectLoad() {
    return 0;
  }

  @Override
  public boolean updateModel(ThirdPartySw thirdPartySw) {
    return false;
  }

  /**
   * Creates the instance on the first call and returns that same object afterwards; the private
   * constructor leaves this as the only way to get one.
   */
  public static EmptyThirdPartyIpManager getInstance()
  {
    if (instance==null)
    {
      instance=new EmptyThirdPartyIpManager();
    }
    return instance;
  }
}
