/* Stand-in for the host application itself, not the real host: starts the plug-in and drives it from commands read on standard input. */
package com.st.microxplorer;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.thirdparty.ThirdParty;
import com.st.microxplorer.plugins.thirdparty.engine.PackFailure;
import com.st.microxplorer.updater.Updater;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The host example: configures log4j (to standard error, level from the setting {@code host.log},
 * default WARN; the plug-in's command-line observer at INFO), builds the main frame and its main
 * panel, registers the Updater and the ThirdParty plug-in, then runs the commands read from
 * standard input, one a line, each on the Swing event thread, printing each result and every event:
 * {@code mcu <name> <family> <subFamily> <core>[,<core>] [<MIDDLEWARE>:<mode>[,<mode>]]...},
 * {@code task <n> [arg]...}, {@code event <name> [arg]...}, {@code mode <MIDDLEWARE> <mode> on|off},
 * {@code save|load|import <file>}, {@code ips}, {@code report <file.pdf>}, {@code exit}.
 */
public final class HostExample {

  private HostExample() {
  }

  /**
   * @param args not used
   * @throws Exception when standard input cannot be read
   */
  public static void main(String[] args) throws Exception {
    Logger root = Logger.getRootLogger();
    root.addAppender(new ConsoleAppender(new PatternLayout("%-5p %c{1}: %m%n"), ConsoleAppender.SYSTEM_ERR));
    root.setLevel(Level.toLevel(System.getProperty("host.log"), Level.WARN));
    Logger.getLogger("com.st.microxplorer.plugins.thirdparty.cli").setLevel(Level.INFO);

    MxSystem system = MxSystem.getMxSystem();
    system.addPropertyChangeListener(e -> System.out.println(
        "event " + e.getPropertyName() + " old=" + show(e.getOldValue()) + " new=" + show(e.getNewValue())));
    ThirdParty.getEngine().addPropertyChangeListener(e -> System.out.println(
        "engine event " + e.getPropertyName() + " new=" + show(e.getNewValue())));
    MainPanel panel = MicroXplorer.getIMainFrame().getMainPanel();
    panel.addPlugin(new Updater());
    ThirdParty plugin = new ThirdParty();
    panel.addPlugin(plugin);
    Mcu mcu = MxSystem.getMxMcu();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
      String command = words.remove(0);
      // each command on the event thread, as a desktop host calls its plug-ins
      SwingUtilities.invokeAndWait(() -> {
        try {
          switch (command) {
            case "mcu":
              Map<String, List<String>> middlewares = new LinkedHashMap<>();
              for (String mw : words.subList(4, words.size())) {
                String[] parts = mw.split(":", 2);
                middlewares.put(parts[0], Arrays.asList(parts[1].split(",")));
              }
              system.startNewProject(words.get(0), words.get(1), words.get(2), Arrays.asList(words.get(3).split(",")), middlewares);
              System.out.println("= " + mcu);
              break;
            case "task":
              Object param = null;
              if (words.size() > 1 && words.stream().skip(1).allMatch(w -> w.contains("="))) {
                Map<String, String> map = new LinkedHashMap<>();
                words.stream().skip(1).forEach(w -> map.put(w.split("=", 2)[0], w.split("=", 2)[1]));
                param = map;
              } else if (words.size() > 1) {
                param = new ArrayList<>(words.subList(1, words.size()));
              }
              System.out.println("= " + show(plugin.getSpecificTask(Integer.parseInt(words.get(0)), param)));
              break;
            case "event":
              system.firePropertyChange(words.get(0), new ArrayList<>(words.subList(1, words.size())), null);
              break;
            case "mode":
              boolean done = mcu.setModeEnabled(words.get(0), words.get(1), "on".equals(words.get(2)));
              system.firePropertyChange("EventMcuChangeMode", null, words.get(0) + ":" + words.get(1));
              System.out.println("= " + done);
              break;
            case "save":
              system.saveProject(words.get(0));
              System.out.println("= saved " + mcu);
              break;
            case "load":
              System.out.println("= missing packs " + system.loadProject(words.get(0)));
              break;
            case "import":
              List<String> imported = system.importProject(words.get(0));
              plugin.importConfig(words.get(0));
              System.out.println("= imported " + imported);
              break;
            case "ips":
              for (ThirdPartySw ip : mcu.getThirdParties()) {
                System.out.println(ip.getName() + " migration=" + ip.getMigrationState() + " semaphores=" + ip.getSemaphores());
                for (RefParameter parameter : ip.getAllRefParameters()) {
                  System.out.println("  " + parameter.getName() + "=" + ip.getParameterValue(parameter.getName(), "(unset)"));
                }
              }
              System.out.println("= " + mcu.getAllThirdPartyIp().size() + " third-party IPs");
              break;
            case "report":
              Document document = new Document();
              PdfWriter.getInstance(document, new FileOutputStream(words.get(0)));
              document.open();
              document.add(new Paragraph("Project report: " + mcu));
              int chapters = plugin.generatePdfReport(document, 0);
              document.close();
              System.out.println("= " + words.get(0) + ", " + chapters + " chapter(s)");
              break;
            case "exit":
              plugin.exit();
              System.exit(0);
              break;
            case "":
              break;
            default:
              System.out.println("? unknown command " + command);
          }
        } catch (Exception e) {
          System.out.println("! " + e);
        }
      });
    }
    SwingUtilities.invokeAndWait(plugin::exit);
    System.exit(0);
  }

  private static String show(Object value) {
    if (value instanceof PackFailure) {
      return ((PackFailure) value).pack + ": " + ((PackFailure) value).reason;
    }
    if (value instanceof List) {
      List<String> items = new ArrayList<>();
      for (Object item : (List<?>) value) {
        items.add(show(item));
      }
      return items.toString();
    }
    return String.valueOf(value);
  }
}
