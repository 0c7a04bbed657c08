/*
 * Builds one pack in memory, saves it through ThirdPartyDb into a temporary file, reads it back
 * with a second ThirdPartyDb and compares it field by field. The helper keeps the call order the
 * database needs: openDb, addSoftwarePack, saveDb, then closeDb. closeDb refuses to close while
 * the added pack is unsaved. The devices read back are then passed to isVerified, so the require
 * and deny lists are checked by their effect on filtering as well as by value.
 */
package com.st.microxplorer.plugins.thirdparty.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.ipmodeconfigmanager.xml.FilterDevice;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The thirdparty database file keeps every field of the offers, dependencies and supported
 * devices of a pack, and device filtering works on what it reads back.
 */
public class ThirdPartyDbTest {

  /**
   * A fresh folder per test holds the database file, and the rule deletes it afterwards.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The id is the core followed by the family, for example "Cortex-M4" + "STM32F4 Series" gives
   * "Cortex-M4STM32F4 Series", which the read-back check compares verbatim.
   */
  private static FilterDevice device(String vendor, String family, String subFamily, String name, String core) {
    FilterDevice device = new FilterDevice();
    device.setId(core + family);
    device.setVendor(vendor);
    device.setFamily(family);
    device.setSubFamily(subFamily);
    device.setName(name);
    device.setCore(core);
    return device;
  }

  /**
   * openDb succeeds on a path where no file exists yet. closeDb(false) returns false while the
   * pack is pending and true after saveDb. The reread looks the pack up by vendor, name and
   * version.
   */
  private static XmlThirdPartyPack savedAndReadBack(XmlThirdPartyPack pack, File file) {
    ThirdPartyDb db = new ThirdPartyDb();
    assertTrue(db.openDb(file.getPath()));
    db.addSoftwarePack(pack);
    assertFalse("refused while the pack is pending", db.closeDb(false));
    db.saveDb();
    assertTrue(db.closeDb(false));
    ThirdPartyDb reread = new ThirdPartyDb();
    assertTrue(reread.openDb(file.getPath()));
    XmlThirdPartyPack read = reread.getThirdPartySoftwarePack("Acme", "Net", "1.0.0");
    assertNotNull(read);
    return read;
  }

  @Test
  public void offersDependenciesAndDevicesReadBackEqual() {
    FilterComponent offer = new FilterComponent();
    // The id is above Integer.MAX_VALUE, so the round trip must keep it as a long.
    offer.setId(1712345678901L);
    offer.setCclass("Middleware");
    offer.setCbundle("NetBundle");
    offer.setCgroup("Net");
    offer.setCsub("Core");
    offer.setCvariantType("Full");
    offer.setCvendor("Acme");
    offer.setCversion("1.2.3");
    offer.setCapiversion("2.0.0");
    offer.setApi("Middleware:Net");
    offer.setCondition("NetDeps");
    offer.setMaxInstances(3);
    offer.setDefaultVariant(true);
    offer.setDoc("doc/net.html");
    // A newline, leading spaces and the XML specials & and < make the comparison catch lost
    // escaping or trimming.
    offer.setDescription("TCP/IP stack\n  second line & <more>");
    offer.setComponentsDoc(Arrays.asList("doc/a.html", "doc/b.html"));
    offer.setRteComponents(Arrays.asList("#define NET", "#define NET_FULL"));
    // The dependency expression is kept and compared as plain text.
    offer.setCmpDependencies("11 AND (12 OR 13) ANDNOT 14");
    FilterComponent dependency = new FilterComponent();
    dependency.setId(11);
    dependency.setCclass("Utility");
    dependency.setCgroup("Log");
    dependency.setCversion("1.0.0:2.0.0");
    // Matching ids are added one at a time and read back as a comma-joined string, so 21 and 31
    // give "21,31". The internal and external lists hold one id each.
    dependency.addMatchingCmp(21);
    dependency.addMatchingCmp(31);
    dependency.addInternalMatchingCmp(21);
    dependency.addExternalMatchingCmp(31);

    XmlThirdPartyPack pack = new XmlThirdPartyPack("Acme", "Net", "1.0.0");
    Components components = new Components(pack.getFullName());
    components.setOfferComponents(Collections.singletonList(offer));
    components.setDependencyComponents(Collections.singletonList(dependency));
    pack.addComponents(components);
    SupportedDevice devices = new SupportedDevice(pack.getFullName());
    devices.setAccecptList(Arrays.asList(device("", "STM32F4 Series", "", "", "Cortex-M4"),
        device("", "", "", "", "Cortex-M7")));
    devices.setRequireList(Collections.singletonList(device("STMicroelectronics:13", "", "", "", "")));
    devices.setDenyList(Collections.singletonList(device("", "", "STM32F401", "STM32F401C?", "")));
    pack.addSupportedDevice(devices);

    XmlThirdPartyPack read = savedAndReadBack(pack, new File(folder.getRoot(), "thirdparties_db.xml"));

    Components readComponents = read.getComponentList().get(0);
    FilterComponent o = readComponents.getOfferComponents().get(0);
    assertEquals(offer.getId(), o.getId());
    // The string fields are compared as one list so a failure shows all of them at once. The
    // description is compared against the original text.
    assertEquals(Arrays.asList("Middleware", "NetBundle", "Net", "Core", "Full", "Acme", "1.2.3", "2.0.0",
        "Middleware:Net", "NetDeps", "doc/net.html", offer.getDescription(), "11 AND (12 OR 13) ANDNOT 14"),
        Arrays.asList(o.getCclass(), o.getCbundle(), o.getCgroup(), o.getCsub(), o.getCvariantType(), o.getCvendor(),
            o.getCversion(), o.getCapiversion(), o.getApi(), o.getCondition(), o.getDoc(), o.getDescription(),
            o.getCmpDependencies()));
    assertEquals(3, o.getMaxInstances());
    assertTrue(o.isDefaultVariant());
    assertEquals(offer.getComponentsDoc(), o.getComponentsDoc());
    assertEquals(offer.getRteComponents(), o.getRteComponents());

    FilterComponent d = readComponents.getDependencyComponents().get(0);
    assertEquals(Arrays.asList(11L, "Utility", "Log", "1.0.0:2.0.0", "21,31", "21", "31"),
        Arrays.asList(d.getId(), d.getCclass(), d.getCgroup(), d.getCversion(), d.getMatchingCmp(),
            d.getInternalMatchingCmp(), d.getExternalMatchingCmp()));

    SupportedDevice s = read.getSupportedDeviceList().get(0);
    // The cores of the two accept entries, in order.
    assertEquals(Arrays.asList("Cortex-M4", "Cortex-M7"), read.getSupportedCores());
    assertEquals("STM32F4 Series", s.getAcceptList().get(0).getFamily());
    assertEquals("Cortex-M4STM32F4 Series", s.getAcceptList().get(0).getId());
    // the require and deny lists came back too: they decide the filtering
    List<String> m4 = Collections.singletonList("Cortex-M4");
    // The require entry holds only a vendor, so "Other:99" fails. The deny name STM32F401C?
    // rejects STM32F401CC but not STM32F407VGTx.
    assertTrue(read.isVerified("STMicroelectronics:13", m4, "STM32F4", "STM32F407", "STM32F407VGTx"));
    assertFalse("required vendor", read.isVerified("Other:99", m4, "STM32F4", "STM32F407", "STM32F407VGTx"));
    assertFalse("denied name", read.isVerified("STMicroelectronics:13", m4, "STM32F4", "STM32F401", "STM32F401CC"));
  }
}
