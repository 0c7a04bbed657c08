/*
 * Derives a reference-parameter name from a pack component's bundle, class, group and subgroup,
 * and pushes the component's selection into a ThirdPartySw. For a component without a variant this
 * is a plain boolean parameter; for one with a variant it is an entry in the caller's variant map
 * and list. All the work happens in the constructor, which leaves the name, the joined peripheral
 * names and an accepted flag for the getters.
 */
package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ThirdPartyRefParameterUpdater {

  private static final Logger LOGGER = LogManager.getLogger(ThirdPartyRefParameterUpdater.class);
  private final String peripheralName;
  private final String paramName;
  private final boolean accepted;
  private final Map<String, String> variantMap;
  private final List<String> variantList;

  public ThirdPartyRefParameterUpdater(ModelComponent component, ThirdPartySw ip,
      Map<String, String> variantMap, List<String> variantList) {
    this.variantMap = variantMap;
    this.variantList = variantList;
    String cClass = component.getPdscClass();
    String cBundle = component.getBundle();
    String cGroup = component.getGroup();
    String cSub = component.getSubGroup();
    // Built as an optional bundle plus "Cc", then class, "Jj", group, and an optional "Jj" plus
    // subgroup. For bundle B, class C, group G and subgroup S that is "BCcCJjGJjS" before the
    // final normalizePdscString.
    StringBuilder paramNameBuilder = new StringBuilder();
    if (!cBundle.isEmpty()) {
      cBundle = ThirdPartySw.normalizePdscString(cBundle);
      paramNameBuilder.append(cBundle);
      paramNameBuilder.append("Cc");
    }
    paramNameBuilder.append(cClass);
    paramNameBuilder.append("Jj");
    paramNameBuilder.append(cGroup);
    if (!cSub.isEmpty()) {
      paramNameBuilder.append("Jj");
      paramNameBuilder.append(cSub);
    }
    paramName = ThirdPartySw.normalizePdscString(paramNameBuilder.toString());
    List<String> peripherals = component.getPeripheral();
    // Peripherals are stored on the ThirdPartySw and read back before joining, so the name
    // reflects what ip keeps. For example, [spi1, i2c2] gives "SPI1,I2C2" if ip returns them
    // unchanged.
    if (component.isSelected() && !peripherals.isEmpty()) {
      ip.setPeripherals(peripherals);
      peripherals = ip.getPeripherals();
      peripheralName = StringUtils.join(peripherals, ",").toUpperCase();
    } else {
      peripheralName = "";
    }
    RefParameter refParam = ip.getRefParameter(paramName);
    // No matching RefParameter means there is nothing to set, which counts as accepted.
    accepted = refParam == null || setParameterValue(paramName, component, ip);
  }

  /**
   * @return the paramName
   */
  public String getParamName() {
    return paramName;
  }

  /**
   * @return the peripheralName
   */
  public String getPeripheralName() {
    return peripheralName;
  }

  /**
   * @return the accepted
   */
  public boolean isAccepted() {
    return accepted;
  }

  /**
   * variantMap and variantList belong to the caller and are filled in place, so the first selected
   * component to claim a parameter name wins and later ones are rejected. Without a variant, the
   * boolean value is set as both original and current value without firing, and a failed set is
   * only logged.
   */
  private boolean setParameterValue(String paramName, ModelComponent component, ThirdPartySw ip) {
    boolean isValid = false;
    boolean isSelected = component.isSelected();
    String variant = component.getVariant();
    if (variant.isEmpty()) {
      String value = isSelected ? "true" : "false";
      isValid = isSelected;
      ip.initOriginalParameterValueMap(paramName, value);
      if (!ip.setParameterValueNoFire(paramName, value)) {
        LOGGER.error("Cannot set the parameter :" + paramName + " value : " + value);
      }
    } else {

      if (!variantList.contains(paramName)) {
        variantList.add(paramName);
      }
      if (isSelected) {
        if (!variantMap.containsKey(paramName)) {
          variantMap.put(paramName, ThirdPartySw.normalizePdscString(variant));
          isValid = true;
        } else {
          isValid = false;
        }
      }
    }
    return isSelected && isValid;
  }
}
