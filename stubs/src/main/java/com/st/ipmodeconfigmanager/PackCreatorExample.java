/* Stand-in for a pack-creation tool, not a real one: a short example of the pack-creator library
 * (com.st.ipmodeconfigmanager.engine.Engine) that does what such a tool does with it. */
package com.st.ipmodeconfigmanager;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.ipmodeconfigmanager.engine.Engine;
import com.st.ipmodeconfigmanager.xmlManager.XmlManager;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.Parameter;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefMode;
import com.st.ipmodeconfigmanager.xmlManager.ipmode.RefParameter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Generates the mode and config files of a pack into a project folder, opens the project, changes
 * the default value of one reference parameter, saves, and prints the modes and parameters.
 * Arguments: a .pdsc file and a project folder.
 */
public final class PackCreatorExample {

  private PackCreatorExample() {
  }

  /**
   * @param args the .pdsc file and the project folder
   * @throws Exception when the .pdsc cannot be copied into the project folder
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: PackCreatorExample <file.pdsc> <project folder>");
      System.exit(2);
    }
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.INFO);
    Path pdscFile = Paths.get(args[0]).toAbsolutePath();
    Path project = Paths.get(args[1]).toAbsolutePath();
    // The engine finds the .pdsc of a project at the top of its folder.
    Files.createDirectories(project);
    Path copy = project.resolve(pdscFile.getFileName());
    if (!Files.exists(copy)) {
      Files.copy(pdscFile, copy);
    }
    PdscPackages pdsc = new PdscPackages();
    if (!pdsc.readFile(copy.toString(), 0)) {
      System.err.println("cannot read " + copy);
      System.exit(1);
    }

    Engine engine = new Engine();
    engine.setXmlManager(new XmlManager());
    engine.addPropertyChangeListener(e -> System.out.println("event " + e.getPropertyName()
        + " " + e.getOldValue() + " -> " + e.getNewValue()));
    engine.generateModeConfigFiles(pdsc, project.toString());
    System.out.println("generated " + project.resolve("CubeMX"));

    engine.openProject(project.toString());
    for (RefMode mode : engine.getRefModesList()) {
      if (!mode.getParameters().isEmpty()) {
        RefParameter old = mode.getParameters().get(0).getRefParameterList().get(0);
        String value = old.getDefaultValue();
        for (String possible : old.getPossibleValues()) {
          if (!possible.equals(old.getDefaultValue())) {
            value = possible;
            break;
          }
        }
        System.out.println("setting " + old.getName() + " to " + value);
        engine.saveRefParameter(new RefParameter(old.getName(), old.getMode(), value, old.getComment(),
            old.getPossibleValues()), mode.getName(), mode.getConfigForMode(0).getName() + "_conf");
        break;
      }
    }
    engine.save();

    engine.openProject(project.toString());
    for (RefMode mode : engine.getRefModesList()) {
      System.out.println("mode " + mode.getName());
      for (Parameter parameter : mode.getParameters()) {
        for (RefParameter ref : parameter.getRefParameterList()) {
          System.out.println("  " + ref.getName() + " = " + ref.getDefaultValue() + " "
              + ref.getPossibleValues() + " (" + ref.getComment() + ")");
        }
      }
    }
    System.out.println("files " + engine.getFilesNames());
  }
}
