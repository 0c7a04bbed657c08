/*
 * Builds one-pack fixtures with accept, require and deny device lists, then calls isVerified with
 * a vendor, the MCU's cores and three further MCU strings. The cases cover core matching, family
 * and name patterns, and the STM32MP1 case.
 */
package com.st.microxplorer.plugins.thirdparty.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.ipmodeconfigmanager.xml.FilterDevice;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Device filtering of a pack (XmlPack.isVerified over its supported devices).
 */
public class SupportedDeviceTest {

  /**
   * Vendor string passed as the MCU vendor in most calls.
   */
  private static final String ST = "STMicroelectronics:13";
  private static final List<FilterDevice> NONE = Collections.emptyList();

  private static FilterDevice device(String family, String name, String core) {
    FilterDevice device = new FilterDevice();
    device.setFamily(family);
    device.setName(name);
    device.setCore(core);
    return device;
  }

  /**
   * One SupportedDevice, keyed by the pack's full name, holds all three lists. As the cases show,
   * an empty FilterDevice field constrains nothing.
   */
  private static XmlPack pack(List<FilterDevice> accept, List<FilterDevice> require, List<FilterDevice> deny) {
    XmlPack pack = new XmlThirdPartyPack("Acme", "Net", "1.0.0");
    SupportedDevice devices = new SupportedDevice(pack.getFullName());
    devices.setAccecptList(accept);
    devices.setRequireList(require);
    devices.setDenyList(deny);
    pack.addSupportedDevice(devices);
    return pack;
  }

  @Test
  public void oneAcceptedCoreIsEnoughAndCoresMayCarryAVendorPrefix() {
    XmlPack pack = pack(Arrays.asList(device("", "", "Cortex-M4"), device("", "", "Cortex-M7")), NONE, NONE);
    // One MCU core among the accepted ones is enough, and "Arm Cortex-M7" matches Cortex-M7
    // despite the prefix. Otherwise core names compare whole, so Cortex-M4+ does not match
    // Cortex-M4.
    assertTrue(pack.isVerified(ST, Arrays.asList("Cortex-M0+", "Arm Cortex-M7"), "STM32H7", "", ""));
    assertFalse(pack.isVerified(ST, Collections.singletonList("Cortex-M0"), "STM32F0", "", ""));
    assertFalse("M4 is not M4+", pack.isVerified(ST, Collections.singletonList("Cortex-M4+"), "STM32F4", "", ""));
  }

  @Test
  public void familyAndNamePatternsAndRequireAndDeny() {
    // Family is accepted by exact string, the required name is STM32F4*, and the denied name is
    // STM32F401?? with one character per "?". So STM32F407VG passes, while STM32F401CC matches the
    // deny pattern and fails.
    XmlPack pack = pack(Collections.singletonList(device("STM32F4 Series", "", "")),
        Collections.singletonList(device("", "STM32F4*", "")),
        Collections.singletonList(device("", "STM32F401??", "")));
    List<String> m4 = Collections.singletonList("Cortex-M4");
    assertTrue(pack.isVerified(ST, m4, "STM32F4", "STM32F407", "STM32F407VG"));
    assertFalse("family not accepted", pack.isVerified(ST, m4, "STM32L4", "STM32L476", "STM32L476RG"));
    assertFalse("denied name", pack.isVerified(ST, m4, "STM32F4", "STM32F401", "STM32F401CC"));
    XmlPack requireOnly = pack(NONE, Collections.singletonList(device("", "STM32F4*", "")), NONE);
    // With no accept list, the require pattern alone rejects STM32L476RG.
    assertFalse("required name missing", requireOnly.isVerified(ST, m4, "STM32L4", "", "STM32L476RG"));
  }

  @Test
  public void packWithoutConstraintsFitsEveryMcuButMp1() {
    XmlPack pack = pack(NONE, NONE, NONE);
    List<String> a7 = Collections.singletonList("Cortex-A7");
    assertTrue(pack.isVerified(ST, a7, "STM32F4", "", ""));
    // The STM32MP1 call fails even though all three lists are empty.
    assertFalse(pack.isVerified("", a7, "STM32MP1", "", ""));
  }
}
