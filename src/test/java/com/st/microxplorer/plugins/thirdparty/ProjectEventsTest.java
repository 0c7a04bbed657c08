/*
 * Checks how the plug-in follows the host's project events: applying and removing a component,
 * saving a project with Log and loading it back, closing it, loading a project whose pack is not
 * installed, importing a configuration, and writing the report chapter. Each test first opens a
 * new project through TestHost. projectUsingLog saves a project with Log applied, which the load
 * and import tests reopen. Lifecycle.events is called to discard earlier events before the step
 * whose events are checked.
 */
package com.st.microxplorer.plugins.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.mxsystem.MxSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in's part in the host's project life: task 13, project load, missing packs, close,
 * import, and the report chapter.
 */
public class ProjectEventsTest {
  private static final String BASE = "Acme.Base.1.0.0";
  private static final String LOG = "BaseLibCcUtilityJjLog";

  @BeforeClass
  public static void start() throws Exception {
    // Runs once for the whole class, so every test works on the same plug-in and host; tests that
    // need an empty project open one themselves.
    Lifecycle.start(BASE);
  }

  private static Mcu mcu() {
    return MxSystem.getMxMcu();
  }

  /** @return a saved project that uses the Log component; a new project is open after it */
  private static String projectUsingLog() throws Exception {
    TestHost.newProject();
    Lifecycle.apply(BASE, "Log", true);
    // The .ioc file is created under the fixture root of this run, beside its repository and
    // server folders.
    String file = File.createTempFile("project", ".ioc", TestHost.root.toFile()).getPath();
    MxSystem.getMxSystem().saveProject(file);
    // A fresh project is opened after saving, so the caller's load or import starts from a project
    // without Log.
    TestHost.newProject();
    return file;
  }

  @Test
  public void task13AddsAndRemovesThirdPartyIps() {
    TestHost.newProject();
    // Discards the events recorded so far, so the checks below see only what the following calls
    // emit.
    Lifecycle.events();
    Lifecycle.apply(BASE, "Log", true);
    // The applied component shows up as the IP parameter LOG holding the string "true".
    assertEquals("true", ((ThirdPartySw) mcu().getIP(BASE)).getParameterValue(LOG, null));
    assertTrue(Lifecycle.events().contains("EventMcuAddThirdParty [" + BASE + "]"));
    // Running task 13 again after the change was applied emits no event, as the empty list
    // asserts.
    TestHost.plugin.getSpecificTask(13, null);
    assertEquals("an applied change is not applied again", Collections.emptyList(), Lifecycle.events());

    Lifecycle.apply(BASE, "Log", false);
    assertFalse(mcu().getAllThirdPartyIp().contains(BASE));
    assertTrue(Lifecycle.events().contains("EventMcuRemoveThirdParty [" + BASE + "]"));
  }

  @Test
  public void loadedProjectRebuildsTheModelWithSemaphoresUntilClosed() throws Exception {
    String file = projectUsingLog();
    // Discards the add event produced while the project was built, so the event checked below
    // comes from the load.
    Lifecycle.events();

    MxSystem.getMxSystem().loadProject(file);
    assertTrue(TestHost.component(BASE, "Log", "").isSelected());
    assertTrue(Lifecycle.events().contains("EventMcuAddThirdParty [" + BASE + "]"));
    ThirdPartySw ip = (ThirdPartySw) mcu().getIP(BASE);
    assertEquals(Collections.singletonList(LOG), ip.getSemaphores());

    // Firing the close event clears both the IP's semaphores and every pack of the model.
    MxSystem.getMxSystem().firePropertyChange("EventMxSystemCloseProject", null, null);
    assertTrue(ip.getSemaphores().isEmpty());
    assertTrue(TestHost.model.getAllPacks().isEmpty());
  }

  @Test
  public void missingPackOfLoadedProjectIsDownloaded() throws Exception {
    String net = "Acme.Net.1.0.0";
    // A minimal .ioc is written by hand naming Net, which was never installed, so loading has to
    // place it in the repository.
    Properties props = new Properties();
    props.setProperty("Mcu.Name", "STM32F407VGTx");
    props.setProperty("Mcu.Cores", "Cortex-M4");
    props.setProperty("Mcu.ThirdParties", net);
    props.setProperty("Acme.Net.Version", "1.0.0");
    File file = new File(TestHost.root.toFile(), "missing.ioc");
    try (OutputStream out = new FileOutputStream(file)) {
      props.store(out, null);
    }
    // The returned list names Net, the one pack the project uses that was missing.
    assertEquals(Arrays.asList(net), MxSystem.getMxSystem().loadProject(file.getPath()));
    assertTrue(new File(TestHost.folder("repository", net), "Acme.Net.pdsc").isFile());
    assertNotNull(ThirdParty.getEngine().getSoftwarePack(net));
  }

  @Test
  public void importConfigAnnouncesTheImportedIps() throws Exception {
    String file = projectUsingLog();
    // The host imports first, then events are drained, so only the plug-in's own add event from
    // importConfig is counted.
    MxSystem.getMxSystem().importProject(file);
    Lifecycle.events();
    TestHost.plugin.importConfig(file);
    assertEquals(Arrays.asList("EventMcuAddThirdParty [" + BASE + "]"), Lifecycle.events());
  }

  @Test
  public void reportChapterListsTheSelectedPacks() throws Exception {
    TestHost.newProject();
    TestHost.model.changeComponentState(TestHost.component(BASE, "Log", "").getId(), true);
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    Document document = new Document();
    PdfWriter.getInstance(document, pdf);
    document.open();
    // The plug-in is given 2 and returns 3; the document must be open before the call and closed
    // after it so the PDF bytes are complete.
    assertEquals(3, TestHost.plugin.generatePdfReport(document, 2));
    document.close();
    String text = new PdfTextExtractor(new PdfReader(pdf.toByteArray())).getTextFromPage(1);
    assertTrue(text, text.contains("Software Pack Report"));
    assertTrue(text, text.contains("Base"));
    assertTrue(text, text.contains("Group : Log"));
  }
}
