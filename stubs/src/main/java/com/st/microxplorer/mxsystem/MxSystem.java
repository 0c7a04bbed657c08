/* Stand-in for the host application's system, not the real host: the project's one MCU, its settings, its events and its project file. */
package com.st.microxplorer.mxsystem;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Middleware;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.plugin.PluginView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The host's system: it keeps one {@link Mcu} for the program's life (a new or loaded project
 * refills it) and delivers events to its listeners, with itself as source and without dropping
 * events whose old and new values are equal. A project is saved as a properties file:
 * {@code Mcu.Name}, {@code Mcu.Family}, {@code Mcu.SubFamily}, {@code Mcu.Cores},
 * {@code Mcu.TrustZone}, {@code Mcu.Middlewares}, {@code Mcu.Middleware.<name>.Modes} and
 * {@code .Set}, {@code Mcu.ThirdParties}, then the properties of each third-party IP.
 */
public final class MxSystem {

  private static final Logger LOGGER = Logger.getLogger(MxSystem.class);
  private static final MxSystem INSTANCE = new MxSystem();

  private final Mcu mcu = new Mcu();
  private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<String, List<PropertyChangeListener>> namedListeners = new LinkedHashMap<>();

  private MxSystem() {
  }

  /** @return the one system */
  public static MxSystem getMxSystem() {
    return INSTANCE;
  }

  /** @return the MCU of the project, the same object for the program's life */
  public static Mcu getMxMcu() {
    return INSTANCE.mcu;
  }

  /**
   * @return the host database folder, setting {@code host.database} (default
   *     {@code <user.dir>/host/db}); integrated packs are its {@code mcu/packs/*.vpdsc}
   */
  public static String getDataBasePath() {
    return MicroXplorer.hostSetting("host.database", "db");
  }

  // ----- events

  /**
   * @param listener a listener of every event
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    listeners.add(listener);
  }

  /**
   * @param propertyName an event name
   * @param listener a listener of that event
   */
  public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    namedListeners.computeIfAbsent(propertyName, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /**
   * @param propertyName an event name
   * @param listener a listener of that event
   */
  public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    List<PropertyChangeListener> named = namedListeners.get(propertyName);
    if (named != null) {
      named.remove(listener);
    }
  }

  /**
   * Delivers an event to the listeners of every event, then to those of its name.
   * @param name the event name
   * @param oldValue the old value
   * @param newValue the new value
   */
  public void firePropertyChange(String name, Object oldValue, Object newValue) {
    PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
    List<PropertyChangeListener> named;
    synchronized (this) {
      named = namedListeners.getOrDefault(name, Collections.emptyList());
    }
    for (PropertyChangeListener listener : listeners) {
      listener.propertyChange(event);
    }
    for (PropertyChangeListener listener : named) {
      listener.propertyChange(event);
    }
  }

  // ----- projects

  /**
   * Starts a new project on an MCU without middlewares.
   * @param name the MCU name
   * @param family the family
   * @param subFamily the sub-family
   * @param cores the cores
   */
  public void startNewProject(String name, String family, String subFamily, List<String> cores) {
    startNewProject(name, family, subFamily, cores, Collections.emptyMap());
  }

  /**
   * Starts a new project: refills the MCU, then fires EventMxSystemStartNewProject and
   * EventMxSystemChangeProject.
   * @param name the MCU name
   * @param family the family
   * @param subFamily the sub-family
   * @param cores the cores
   * @param middlewares the middlewares and their modes
   */
  public void startNewProject(String name, String family, String subFamily, List<String> cores,
      Map<String, List<String>> middlewares) {
    mcu.refill(name, family, subFamily, cores);
    for (Map.Entry<String, List<String>> entry : middlewares.entrySet()) {
      mcu.addMiddleware(entry.getKey(), entry.getValue());
    }
    firePropertyChange("EventMxSystemStartNewProject", null, null);
    firePropertyChange("EventMxSystemChangeProject", null, null);
  }

  /**
   * Writes the project to a properties file.
   * @param file the project file
   * @throws IOException when it cannot be written
   */
  public void saveProject(String file) throws IOException {
    Properties props = new Properties();
    props.setProperty("Mcu.Name", mcu.getName());
    props.setProperty("Mcu.Family", mcu.getFamily());
    props.setProperty("Mcu.SubFamily", mcu.getMcuSubFamily());
    props.setProperty("Mcu.Cores", String.join(",", mcu.getCores()));
    props.setProperty("Mcu.TrustZone", String.valueOf(mcu.getTrustZoneEnable()));
    props.setProperty("Mcu.Middlewares", String.join(",", mcu.getMiddlewares()));
    for (String name : mcu.getMiddlewares()) {
      List<String> modes = new ArrayList<>();
      List<String> set = new ArrayList<>();
      for (Mode mode : ((Middleware) mcu.getIP(name)).getAvailableModes()) {
        modes.add(mode.getName());
        if (mode.isSet()) {
          set.add(mode.getName());
        }
      }
      props.setProperty("Mcu.Middleware." + name + ".Modes", String.join(",", modes));
      props.setProperty("Mcu.Middleware." + name + ".Set", String.join(",", set));
    }
    props.setProperty("Mcu.ThirdParties", String.join(",", mcu.getAllThirdPartyIp()));
    for (ThirdPartySw ip : mcu.getThirdParties()) {
      props.putAll(ip.getPropertiesSavedInIOC());
    }
    try (OutputStream out = new FileOutputStream(file)) {
      props.store(out, "project");
    }
  }

  private static Properties read(String file) throws IOException {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    }
    return props;
  }

  private static List<String> list(Properties props, String key) {
    String value = props.getProperty(key, "").trim();
    return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
  }

  /**
   * Loads a project: refills the MCU with its middlewares and third-party IPs and their values,
   * then fires EventMxSystemLoadProjectMissedPack (old value: the packs the Updater does not
   * find installed, when there are some), EventMxSystemLoadCmsisPack (old value: the pack
   * names) and EventMxSystemChangeProject.
   * @param file the project file
   * @return the packs that are not installed
   * @throws IOException when it cannot be read
   */
  public List<String> loadProject(String file) throws IOException {
    Properties props = read(file);
    mcu.refill(props.getProperty("Mcu.Name", ""), props.getProperty("Mcu.Family", ""),
        props.getProperty("Mcu.SubFamily", ""), list(props, "Mcu.Cores"));
    mcu.setTrustZoneEnable(Boolean.parseBoolean(props.getProperty("Mcu.TrustZone")));
    for (String name : list(props, "Mcu.Middlewares")) {
      mcu.addMiddleware(name, list(props, "Mcu.Middleware." + name + ".Modes"));
      for (String mode : list(props, "Mcu.Middleware." + name + ".Set")) {
        mcu.setModeEnabled(name, mode, true);
      }
    }
    List<String> packs = addThirdParties(props);
    List<String> missing = new ArrayList<>();
    PluginView updater = MicroXplorer.getIMainFrame().getMainPanel().getPlugin("Updater");
    for (String pack : packs) {
      if (updater == null) {
        LOGGER.warn("No Updater: cannot tell whether " + pack + " is installed");
      } else if (!Integer.valueOf(1).equals(updater.getSpecificTask(21, pack))) {
        missing.add(pack);
      }
    }
    if (!missing.isEmpty()) {
      firePropertyChange("EventMxSystemLoadProjectMissedPack", missing, null);
    }
    firePropertyChange("EventMxSystemLoadCmsisPack", packs, null);
    firePropertyChange("EventMxSystemChangeProject", null, null);
    return missing;
  }

  /**
   * Adds the third-party IPs of a project, with their values, to the current MCU.
   * @param file the project file
   * @return the names of the IPs added
   * @throws IOException when it cannot be read
   */
  public List<String> importProject(String file) throws IOException {
    return addThirdParties(read(file));
  }

  private List<String> addThirdParties(Properties props) {
    List<String> packs = list(props, "Mcu.ThirdParties");
    for (String pack : packs) {
      ThirdPartySw ip = mcu.createThirdParty(pack);
      if (!ip.migrate(props)) {
        LOGGER.warn("Values not taken: " + ip.getMigrationResult());
      }
      mcu.pushThirdParty(ip);
    }
    return packs;
  }
}
