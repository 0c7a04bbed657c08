/*
 * Drives a single migration of a third-party IP from a source pack to a target pack on the current
 * MCU, held as one static instance. The expected order is create, optionally setResultListener,
 * then start, then accept or reject. Accept and reject clear the instance so a new migration can
 * be created, and reset forces that abort. Start marks both IPs' migration states and runs the
 * migration either directly or through compatibility rules read from a file, collecting failure
 * lines into a status list. Separately, build, isMigrable and getMigrableVersion keep a per-pack
 * table of later versions a pack could move to.
 */
package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.db.ApplicableRules;
import com.st.microxplorer.db.Rule;
import com.st.microxplorer.db.RulesReader;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Middleware.MigrationState;
import com.st.microxplorer.mcu.ThirdPartySw;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.thirdparty.engine.Engine;
import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;
import com.st.microxplorer.plugins.thirdparty.xml.XmlThirdPartyPack;
import com.st.microxplorer.util.LogicalParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Class used by GUI using a Remove, then an Add instead of a proper upgrade between 2 ip.
 */
public class Migration {

    /**
     * Listener used by GUI to be informed of the successive steps of migration.
     */
    public interface MigrationProcessListener {
        /**
         * Called at the start of proceed, before the target IP is looked up.
         */
        void migrationStarted();
        /**
         * Called after a migration attempt has run, whether it succeeded or failed.
         */
        void migrationTried();
        /**
         * Called by accept and reject, and by start when either IP was already in a migration
         * state other than NONE.
         */
        void migrationEnded();
    }

    public interface MigrationResultListener {
        /**
         * On accept this reports the target under the target pack name; on reject it reports the
         * source again under the source pack name.
         */
        void ipAddedByMigration(String pack, ThirdPartySw ip);
        void ipRemovedByMigration(String pack, ThirdPartySw ip);
        /**
         * Receives true from accept and false from reject, sent after the removal and addition
         * notices.
         */
        void userVerdict(boolean accept);
    }

    public static class MigrationNotPossible extends Exception {
        public MigrationNotPossible(String why) {
            super(why);
        }
    }

    public static class NoMigrationOngoing extends Exception { }

    private final static Logger LOGGER = Logger.getLogger(Migration.class.getName());
    /**
     * Maps each pack name to the sorted later versions found by build; entries are added only for
     * a non-empty list and cleared only by reset.
     */
    private static final Map<String, List<MigrationVersion>> info = new HashMap<>();

    /**
     * The one ongoing migration, or null; create refuses to replace it.
     */
    private static Migration instance = null;

    /**
     * Static, so it carries over from one migration to the next until replaced.
     */
    private static MigrationProcessListener processListener = null;

    private final Mcu mcu;
    /**
     * Holds failure lines copied from the target when proceed fails; stays empty on success.
     */
    private final List<String> status = new ArrayList<>(0);
    private final String sourcePackName, targetPackName;
    private final ThirdPartySw source;
    /**
     * Filled by proceed and null until start has been called, which reject checks.
     */
    private ThirdPartySw target;
    private MigrationResultListener resultListener = null;

    /**
     * Throws when the MCU has no IP under the source name, so create then leaves no instance
     * behind; the target is only resolved later, in proceed.
     */
    private Migration(String source, String target) throws MigrationNotPossible {
        mcu = MxSystem.getMxMcu();
        this.source = (ThirdPartySw) mcu.getIP(source);
        if (this.source == null) {
            throw new MigrationNotPossible("Source version of migration not found: " + source);
        }
        this.sourcePackName = source;
        this.targetPackName = target;
    }

    private boolean proceed(File compatibilityFile) {
        boolean result = true;
        if (processListener != null) {
            processListener.migrationStarted();
        }
        // An existing IP of that name is reused; otherwise one is created on the MCU.
        target = getTargetIp();
        if (target == null) {
            // Returns without sending a migrationTried or migrationEnded notice.
            return false;
        }
        // Runs only when neither IP is already taking part in a migration; otherwise no state
        // changes and the listener is told it ended.
        if ((source.getMigrationState() == MigrationState.NONE) && (target.getMigrationState() == MigrationState.NONE)) {
            source.setMigrationState(MigrationState.SOURCE);
            target.setMigrationState(MigrationState.DESTINATION);
            // With a file, the properties the source saved in the IOC go through compatibility
            // rules; without one, the source IP migrates itself into the target.
            if (compatibilityFile != null)
                result = migrate(source, target, compatibilityFile);
            else
                result = source.migrate(target);
            
            if (result) {
                target.setMigrationState(MigrationState.SUCCESS);
                LOGGER.info("Migration Success for : " + target);
            } else {
                target.setMigrationState(MigrationState.FAILED);
                // On failure, the target's own messages become the status returned by getStatus.
                status.addAll(target.getMigrationResult());
            }
            if (processListener != null) {
                processListener.migrationTried();
            }
        } else {
            result = false;
            if (processListener != null) {
                processListener.migrationEnded();
            }
        }
        return result;
    }

    private ThirdPartySw getTargetIp() {
        ThirdPartySw sw = null;
        sw = (ThirdPartySw) mcu.getIP(targetPackName);
        if (sw == null) {
            sw = mcu.createThirdParty(targetPackName);
        }
        return sw;
    }

    private void acceptIt() {
        // Accepting swaps the roles: the source is scheduled for removal and the target for
        // addition.
        source.setMigrationState(MigrationState.TO_BE_REMOVED);
        target.setMigrationState(MigrationState.TO_BE_ADDED);
        if (resultListener != null) {
            resultListener.ipRemovedByMigration(sourcePackName, source);
            // The target is pushed onto the MCU here, inside the listener branch, between the
            // removal and the addition notices.
            mcu.pushThirdParty(target);
            resultListener.ipAddedByMigration(targetPackName, target);
            resultListener.userVerdict(true);
        }
        if (processListener != null) {
            processListener.migrationEnded();
        }
    }

    private void rejectIt() {
        // Rejecting undoes the swap: the target is scheduled for removal and the source is added
        // back.
        source.setMigrationState(MigrationState.TO_BE_ADDED);
        target.setMigrationState(MigrationState.TO_BE_REMOVED);
        if (resultListener != null) {
            resultListener.ipRemovedByMigration(targetPackName, target);
            resultListener.ipAddedByMigration(sourcePackName, source);
            resultListener.userVerdict(false);
        }
        if (processListener != null) {
            processListener.migrationEnded();
        }
    }

    /**
     * Loads the rules in the compatibility file and appends one more rule that rewrites the source
     * version to the target version. It then applies them to the properties the source saved in
     * the IOC and feeds those properties to the target.
     */
    private boolean migrate(ThirdPartySw source, ThirdPartySw target , File compatibilityFile) {
        boolean result = false;

        LogicalParser parser = MxSystem.getMxMcu().getParser();
        String fileName = compatibilityFile.getAbsolutePath();

        RulesReader rulesReader = new RulesReader(fileName);
        Properties properties = source.getPropertiesSavedInIOC();
        // Open File for compatibility and update properties

        ApplicableRules applicableRules = rulesReader.getRules();
        List<Rule> rules = applicableRules.getlistofRules();

        String mXDbVersion = "";

        // The extra rule matches keys containing the source pack name and swaps the version inside
        // their values; with source version 1.2 and target 1.3, a value A_1.2_B matches
        // (.*)1.2(.*) and becomes A_1.3_B through $1 and $2.
        String matcherOnKey = ".*" + source.getPackName() + ".*";
        String matcherPattern = "(.*)"+source.getVersion()+"(.*)";
        String matchToPattern = "$1"+target.getVersion()+"$2";
        String separatorOnValue = "__No_Separator";

        Rule packRule = new Rule(mXDbVersion, matcherOnKey , matcherPattern , matchToPattern , separatorOnValue , null);
        packRule.setRuleName(source.getPackName() + " parameters");
        
        // Appended last, so the loop applies it after every rule from the file.
        rules.add(packRule);

        // Perform Rule
        final int sizeOfList = rules.size();
        int nbRulesApplied = 0;
        for (int i = 0; i < sizeOfList; i++) {
          String condition = rules.get(i).getParserCondition();
          // A rule is applied when it has no parser condition, when the MCU has no parser, or when
          // checkCondition returns false for its condition.
          if (condition==null || parser == null || !parser.checkCondition(condition)) {
            nbRulesApplied ++;
            rules.get(i).applyCompatibilityRules(properties);
          }
        }
        if (sizeOfList>0)
            LOGGER.info("Apply Compatibility ("+ nbRulesApplied +"/"+sizeOfList+" Rules)");
        
        // Migrate target; it succeeded when the target reports no failure message.
        target.migrate(properties);
        result = target.getMigrationResult().isEmpty();

        return result;
    }

    // -------------------------- Front End API -----------------------


    public static void create(String source, String destination) throws MigrationNotPossible {
        // Only one migration may exist at a time; a second create before accept, reject or reset
        // throws.
        if (instance != null) {
            throw new MigrationNotPossible("Only one migration can be achieved at a time.");
        }
        instance = new Migration(source, destination);
    }

    public static boolean start() throws NoMigrationOngoing {
        // No compatibility file is given, so proceed uses the source IP's own migrate.
        return start(null);
    }
    /**
     * 
     * @param compatibilityFile : a file containing extra information for migration.
     * @return true if the migration succeeded
     * @throws NoMigrationOngoing if no migration was created
     */
    public static boolean start(File compatibilityFile) throws NoMigrationOngoing {
        requireOngoingMigration();
        return instance.proceed(compatibilityFile);
    }

    public static void accept() throws NoMigrationOngoing {
        requireOngoingMigration();
        instance.acceptIt();
        // Clearing the instance ends the migration so that another one can be created.
        instance = null;
    }

    public static void reject() throws NoMigrationOngoing {
        requireOngoingMigration();
        // A migration created but never started has no target and nothing to undo.
        if (instance.target != null) {
            instance.rejectIt();
        }
        instance = null;
    }

    /**
     * Once the migration is complete, gives a status description of the new IP.
     * If status is empty, it means that the migration is complete and successful.
     * @return the status description lines
     */
    public static List<String> getStatus() throws NoMigrationOngoing {
        requireOngoingMigration();
        // Returns the live list itself, not a copy.
        return instance.status;
    }

    public static void setResultListener(MigrationResultListener listener) throws NoMigrationOngoing {
        requireOngoingMigration();
        // Must be called after create, since the listener belongs to the current instance and is
        // dropped with it.
        instance.resultListener = listener;
    }

    /**
     * Will be notified when the migration is started/tried/ended.
     * @param listener the listener to notify
     */
    public static void setProcessListener(MigrationProcessListener listener) {
        processListener = listener;
    }

    public static void reset() {
        // Also forgets every per-pack version list built so far.
        Migration.info.clear();
        try {
            // Aborts any ongoing migration; the NoMigrationOngoing thrown when there is none is
            // swallowed.
            reject();
        } catch (Exception ex) {
            // doesn't matter, we're restarting, where we take losses and abort the current migration.
        }
    }

    public static boolean ongoing() {
        return instance != null;
    }

    /**
     * Looks up the pack and asks the engine for the versions this MCU could move it to, sorts
     * them, lets MigrationVersion.applyStatus mark them, and records them under the pack name. Any
     * exception is logged and makes it return false. An empty result leaves any earlier entry for
     * the pack unchanged.
     */
    public static boolean build(String pack, Mcu mcu, Engine engine) {
        boolean result = true;
        try {
            XmlThirdPartyPack swPack = engine.getThirdPartyPack(pack);
            List<MigrationVersion> nextPackVersions = engine.getNextPackVersions(mcu, swPack);
            if (!nextPackVersions.isEmpty()) {
                Collections.sort(nextPackVersions);
                MigrationVersion.applyStatus(nextPackVersions);
            }
            if (!nextPackVersions.isEmpty()) {
                Migration.info.put(pack, nextPackVersions);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            result = false;
        }
        return result;
    }

    public static boolean isMigrable(String pack) {
        List<MigrationVersion> version = info.get(pack);
        // True only when build stored a non-empty list for this pack.
        return (version != null) && !(version.isEmpty());
    }

    public static List<MigrationVersion> getMigrableVersion(String pack) {
        // Returns a fresh copy, empty for an unknown pack, so callers cannot alter the shared
        // table through it.
        List<MigrationVersion> v = new ArrayList<>();
        if (info.get(pack) != null) {
            v.addAll(info.get(pack));
        }
        return v;
    }

    // -------------------------------------------------------------------------

    private static void requireOngoingMigration() throws NoMigrationOngoing {
        // Shared guard for every front-end call that needs a created migration.
        if (instance == null) {
            throw new NoMigrationOngoing();
        }
    }
}
