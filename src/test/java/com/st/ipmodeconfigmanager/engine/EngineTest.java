/*
 * Drives the Engine end to end on a copy of a test pack description in a temporary folder. Before
 * each test the mode and config files are generated for that folder. The tests then open, edit,
 * save and reopen to check that changes reach the files on disk. Every engine is built the same
 * way and reports its property changes into one shared list, so a test can clear it and assert the
 * exact sequence of event names. Projects are opened with openPack or with openProject;
 * openProject needs the .pdsc in the folder and returns the linked modes and BSP components in a
 * map.
 */
package com.st.ipmodeconfigmanager.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.ipmodeconfigmanager.xmlManager.XmlManager;
import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefBspComponent;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.BspDependency;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.Parameter;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefMode;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefParameter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pack-creator engine on a real .pdsc: generating, opening, editing and saving a pack's mode
 * and config files.
 */
public class EngineTest {

  /**
   * Mode and parameter names as the engine writes them for this pack; config files are looked up
   * by the mode name plus "_conf".
   */
  private static final String SENSORS = "SensorsJjBoard";
  private static final String I2C = "DriversJjI2C";
  private static final String HUMIDITY = "BoardCcSensorsJjHumidity";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private String project;
  /**
   * Shared by every engine newEngine builds within a test, in firing order, so tests clear it
   * before the calls whose events they check.
   */
  private final List<String> events = new ArrayList<>();

  @Before
  public void generate() throws Exception {
    project = newProject("a");
    // TemporaryFolder gives each test its own folder, so every test starts from freshly generated
    // files.
    newEngine().generateModeConfigFiles(readPdsc(project), project);
  }

  /** A project folder holding the test .pdsc. */
  private String newProject(String name) throws Exception {
    Path dir = temp.newFolder(name).toPath();
    // The resource is copied into the project folder because the engine writes its generated files
    // under that same folder.
    try (InputStream in = getClass().getResourceAsStream("/packcreator/Acme.Sensors.pdsc")) {
      Files.copy(in, dir.resolve("Acme.Sensors.pdsc"));
    }
    return dir.toString();
  }

  private static PdscPackages readPdsc(String dir) {
    PdscPackages pdsc = new PdscPackages();
    // readFile reports success as a boolean, so a parse failure stops the test here rather than in
    // a later assertion.
    assertTrue(pdsc.readFile(dir + "/Acme.Sensors.pdsc", 0));
    return pdsc;
  }

  /** An engine made as a tool makes it: no-argument constructor, then its XmlManager. */
  private Engine newEngine() {
    Engine engine = new Engine();
    // The XmlManager is set after construction and before any open, generate or save call these
    // tests make.
    engine.setXmlManager(new XmlManager());
    engine.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
    return engine;
  }

  private Engine reopen(String dir) {
    Engine engine = newEngine();
    engine.openProject(dir);
    return engine;
  }

  @Test
  public void generateWritesModesParametersAndConfigs() throws Exception {
    Path cubeMx = Paths.get(project, "CubeMX");
    assertTrue(Files.isRegularFile(cubeMx.resolve("Acme.Sensors.1.2.0_Modes.xml")));
    assertTrue(Files.isRegularFile(cubeMx.resolve("Acme.Sensors.1.2.0_Configs.xml")));

    // Drops the events of the generation run before each test, so only openPack's events are
    // counted.
    events.clear();
    Engine engine = newEngine();
    engine.openPack(project);
    assertEquals(Arrays.asList(SENSORS, I2C), engine.getModesNames());
    assertEquals(Arrays.asList("BoardCcSensorsJjTempJjBasic", HUMIDITY,
        "SensorsJjBoardJjCONDITIONJjNeedsBus"), engine.getParametersNames(SENSORS));
    RefParameter i2c = engine.getRefParameter(I2C);
    // A parameter with alternatives offers each one plus "disable", which is also its default; the
    // humidity parameter defaults to "false".
    assertEquals(Arrays.asList("Polling", "DMA", "disable"), i2c.getPossibleValues());
    assertEquals("disable", i2c.getDefaultValue());
    assertEquals("false", engine.getRefParameter(HUMIDITY).getDefaultValue());
    // One config file per mode, named after the mode with "_conf" appended, in mode order.
    assertEquals(Arrays.asList(SENSORS + "_conf", I2C + "_conf"), engine.getFilesNames());
    File conf = engine.getFile(SENSORS + "_conf");
    assertEquals(Arrays.asList("default_conf.ftl", "Acme.Sensors_conf.h", "all"),
        Arrays.asList(conf.getTemplate(), conf.getFile().getName(), conf.getFile().getCondition()));
    // openPack fires exactly one event.
    assertEquals(Collections.singletonList("opennewxmlevents"), events);
  }

  @Test
  public void openProjectReturnsLinkedModesOrNullWithoutPdsc() throws Exception {
    // The map uses raw List values, so the element types are checked only by the assignments and
    // casts that read them.
    Map<String, List> opened = newEngine().openProject(project);
    List<RefMode> modes = opened.get("refModeList");
    assertEquals(2, modes.size());
    // Index 1 is the humidity parameter, matching the order getParametersNames gave. Its first
    // linked RefParameter carries that parameter's name.
    Parameter humidity = modes.get(0).getParameters().get(1);
    assertEquals(HUMIDITY, humidity.getRefParameterList().get(0).getName());
    assertEquals(SENSORS, modes.get(0).getConfigForMode(0).getName());
    // A freshly generated project has no BSP components.
    assertTrue(opened.get("refBspComponentsList").isEmpty());

    Files.delete(Paths.get(project, "Acme.Sensors.pdsc"));
    // Without the .pdsc, openProject returns null instead of a map.
    assertNull(newEngine().openProject(project));
  }

  @Test
  public void editsReachTheFilesAndReopenedProject() {
    Engine engine = reopen(project);
    events.clear();
    String conf = SENSORS + "_conf";
    // Arguments are name, mode, default value, comment and possible values.
    RefParameter pressure = new RefParameter("BoardCcSensorsJjPressure", SENSORS, "false",
        "Pressure sensor", Arrays.asList("true", "false"));
    engine.saveRefParameter(pressure, SENSORS, conf);
    // Passing HUMIDITY as the last argument makes the new Parameter take that one's place: after
    // reopening, Hygro is listed and Humidity is not.
    engine.saveParameter(SENSORS, new Parameter("BoardCcSensorsJjHygro"), conf, HUMIDITY);
    engine.deleteParameter("BoardCcSensorsJjTempJjBasic", SENSORS);
    engine.deleteRefParameter(engine.getRefParameter(I2C), I2C);
    File file = engine.getFile(conf);
    file.setTemplate("sensors.ftl");
    // The new name becomes the key the file is looked up by, in both the engine and the
    // XmlManager, after reopening.
    file.setName("Sensors_custom");
    engine.saveFile(conf, file);
    RefMode i2cMode = new RefMode(I2C);
    // saveRefMode stores the given object itself, as the assertSame below expects.
    engine.saveRefMode(I2C, i2cMode);
    engine.save();
    assertSame(i2cMode, engine.getRefMode(I2C));

    // The whole sequence is asserted, so adding, dropping or reordering an event in any of the
    // edit calls above fails this test.
    assertEquals(Arrays.asList("refmodeparameterschangeevents", "refparameterchangeevent",
        "refparameterchangeevent", "refmodeparameterschangeevents", "refparameterchangeevent",
        "refmodeparameterschangeevents", "fileschangeevents", "refmodeparameterschangeevents"), events);

    Engine reopened = newEngine();
    reopened.openPack(project);
    // The surviving condition parameter comes first, then Pressure and Hygro in the order they
    // were saved. Both also become the renamed config file's arguments.
    assertEquals(Arrays.asList("SensorsJjBoardJjCONDITIONJjNeedsBus", "BoardCcSensorsJjPressure",
        "BoardCcSensorsJjHygro"), reopened.getParametersNames(SENSORS));
    assertEquals("Pressure sensor", reopened.getRefParameter("BoardCcSensorsJjPressure").getComment());
    assertNull(reopened.getRefParameter("BoardCcSensorsJjTempJjBasic"));
    assertNull(reopened.getRefParameter(I2C));
    assertEquals("sensors.ftl", reopened.getFile("Sensors_custom").getTemplate());
    assertEquals(Arrays.asList("BoardCcSensorsJjPressure", "BoardCcSensorsJjHygro"),
        reopened.getXmlManager().getFile("Sensors_custom").getArguments());
  }

  @Test
  public void generateFromModesWritesThemIntoAnotherProject() throws Exception {
    // The target project is generated from its own .pdsc first, so it already holds mode and
    // config files before the edited modes are written into it.
    String other = newProject("b");
    newEngine().generateModeConfigFiles(readPdsc(other), other);
    Engine engine = reopen(project);
    engine.saveRefParameter(new RefParameter("BoardCcSensorsJjPressure", SENSORS, "true",
        "Pressure sensor", Arrays.asList("true", "false")), SENSORS, SENSORS + "_conf");
    RefMode sensors = engine.getRefMode(SENSORS);
    // The BSP dependency is added only to the in-memory mode. The generate call below is what
    // writes it to the other project.
    sensors.getBspDepencyList().add(new BspDependency("Led", "Board LED"));
    List<RefBspComponent> bsp = Collections.singletonList(new RefBspComponent("Led", "Board LED"));

    // This overload writes the given modes and BSP components into a project folder instead of
    // reading a .pdsc.
    engine.generateModeConfigFiles(Collections.singletonList(sensors), bsp, other);

    Engine reopened = newEngine();
    Map<String, List> opened = reopened.openProject(other);
    assertTrue(reopened.getParametersNames(SENSORS).contains("BoardCcSensorsJjPressure"));
    // The default "true" set in the first project reaches the second one.
    assertEquals("true", reopened.getRefParameter("BoardCcSensorsJjPressure").getDefaultValue());
    assertEquals("Led", reopened.getRefMode(SENSORS).getBspDepencyList().get(0).getName());
    assertEquals("Led", ((RefBspComponent) opened.get("refBspComponentsList").get(0)).getName());
  }

  @Test
  public void openProjectAddsTheDefaultConfFileToConfigsThatLackIt() {
    Engine engine = newEngine();
    engine.openPack(project);
    // Removing the first config entry, the Sensors one in the order getFilesNames reports, and
    // saving leaves a project whose Sensors config has no conf file.
    engine.getXmlManager().getIpconfigmanager().getRefConfigFileList().remove(0);
    engine.save();
    engine = newEngine();
    // openProject adds the missing conf file back, and the save after it writes it. The Sensors
    // file is then listed after I2C's, with the header name the generation gave it.
    engine.openProject(project);
    engine.save();
    engine.openPack(project);
    assertEquals(Arrays.asList(I2C + "_conf", SENSORS + "_conf"), engine.getFilesNames());
    assertEquals("Acme.Sensors_conf.h", engine.getFile(SENSORS + "_conf").getFile().getName());
  }

  @Test
  public void deleteRefParameterRemovesOnlyTheOneWithThatComment() {
    Engine engine = reopen(project);
    // Two ref parameters share a name and differ in comment and default.
    RefParameter first = new RefParameter("BoardCcSensorsJjPressure", SENSORS, "false", "first",
        Arrays.asList("true", "false"));
    RefParameter second = new RefParameter("BoardCcSensorsJjPressure", SENSORS, "true", "second",
        Arrays.asList("true", "false"));
    engine.saveRefParameter(first, SENSORS, SENSORS + "_conf");
    engine.saveRefParameter(second, SENSORS, SENSORS + "_conf");
    engine.save();

    engine = reopen(project);
    // Index 3 is Pressure: both saves under the same name went into one Parameter that holds two
    // RefParameters.
    Parameter pressure = engine.getRefMode(SENSORS).getParameters().get(3);
    assertEquals(2, pressure.getRefParameterList().size());
    // deleteRefParameter tells the two apart by comment, so the other one with the same name
    // stays.
    engine.deleteRefParameter(first, SENSORS);
    assertEquals(1, pressure.getRefParameterList().size());
    assertEquals("second", pressure.getRefParameterList().get(0).getComment());
    engine.save();

    engine = reopen(project);
    assertEquals("second", engine.getRefParameter("BoardCcSensorsJjPressure").getComment());
    assertNull(engine.getRefParameterWithComment("first"));
    // The Pressure parameter stays listed while one of its RefParameters remains.
    assertTrue(engine.getParametersNames(SENSORS).contains("BoardCcSensorsJjPressure"));
  }
}
