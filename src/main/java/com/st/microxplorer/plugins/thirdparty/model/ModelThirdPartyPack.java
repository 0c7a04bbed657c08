/*
 * Pack loaded from a third-party pack description, with mutable download status, preference, label
 * and migration state. The constructor reads the label mode, converts the populate value into a
 * PackStatus, builds an HTML explanation only when the XML reports the pack incompatible, and
 * records whether a compatibility file is declared. Compatibility itself is always read live from
 * the XML node, while the HTML text is fixed at construction. Whether the pack can be migrated
 * follows from the list set through setMigrationList.
 */
package com.st.microxplorer.plugins.thirdparty.model;

import com.st.microxplorer.plugins.thirdparty.util.MigrationVersion;
import com.st.microxplorer.plugins.thirdparty.xml.XmlThirdPartyPack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Model class used to represent a third party Pack
 *
 */
public class ModelThirdPartyPack extends ModelPack {

    /**
     * Same object as the base class's node, kept here with its subclass type for the extra
     * queries.
     */
    private final XmlThirdPartyPack xmlNode;

    // Compatibility variables
    private PackStatus downloaded = PackStatus.NOT_DOWNLOADED;
    private boolean hasLabel = false;
    private boolean inPreferences = false;
    /**
     * Empty unless the XML declares label mode for STM32 or setLabelVersion is called.
     */
    private String labelVersion = "";

    /**
     * Stays empty for packs that are compatible at construction time.
     */
    private String compatibilityHtmlDescription = "";
    private List<MigrationVersion> migrationList = new ArrayList<MigrationVersion>(0);

    private boolean hasCompatibilityFile = false;

    public ModelThirdPartyPack(XmlThirdPartyPack xmlNode, ThirdPartyModel model) {
        super(xmlNode, model);
        this.xmlNode = xmlNode;
        if (xmlNode.hasLabelModeForSTM32()) {
            hasLabel = true;
            labelVersion = xmlNode.getLabelVersion();
        }
        downloaded = PackStatus.convert(xmlNode.getPopulate());
        if (!isCompatible()) {
            buildCompatibilityHtmlDescription();
        }
        hasCompatibilityFile = xmlNode.hasCompatibilityFile();
    }
    
    public boolean hasCompatibilityFile() {
        return hasCompatibilityFile;
    }

    public File getCompatibilityFile() {
        String filePath = "";
        File file = null;
        if (hasCompatibilityFile) {
            // Repository R gives R/CubeMX/compatibility.xml; null is returned when the flag is
            // off, when the path does not exist, or when it names a directory.
            filePath = repository + "/CubeMX/compatibility.xml";
            File compatibilityFile = new File(filePath);
            if (compatibilityFile.exists() && !compatibilityFile.isDirectory()) {
                file = compatibilityFile;
            }
        }
        return file;
    }

    public boolean hasLabel() {
        return hasLabel;
    }

    public void setLabel(boolean hasLabel) {
        this.hasLabel = hasLabel;
    }

    public String getLabelVersion() {
        return labelVersion;
    }

    public void setLabelVersion(String labelVersion) {
        this.labelVersion = labelVersion;
    }

    @Override
    public boolean isCompatible() {
        return xmlNode.isCompatible();
    }

    @Override
    public String getCompatibilityHtmlDescription() {
        return compatibilityHtmlDescription;
    }

    public String getIpMode() {
        return xmlNode.getIpMode();
    }

    @Override
    public boolean isDownloaded() {
        // Both downloaded states count, so a pack populated with IP mode is also treated as
        // downloaded.
        return (downloaded.equals(PackStatus.DOWNLOADED) || downloaded.equals(PackStatus.DOWNLOADED_WITH_IP_MODE));
    }

    @Override
    public PackStatus getPackStatus() {
        return downloaded;
    }

    @Override
    public void setDownloaded(PackStatus downloaded) {
        this.downloaded = downloaded;
    }

    public List<String> getOfferedClassList() {
        return xmlNode.getOfferedClassList();
    }

    @Override
    public void setInPreferences(boolean status) {
        inPreferences = status;
    }

    @Override
    public boolean isInPreferences() {
        return inPreferences;
    }

    public void setMigrationList(List<MigrationVersion> list) {
        // Copies into the existing list, so references already returned by getMigrationList see
        // the new content.
        migrationList.clear();
        migrationList.addAll(list);
    }

    @Override
    public List<MigrationVersion> getMigrationList() {
        return migrationList;
    }
    
    @Override
    public boolean canBeMigrated() {
        return !migrationList.isEmpty();
    }

    private void buildCompatibilityHtmlDescription() {
        // The width in the style attribute is a %d placeholder, so the result is a format pattern
        // rather than finished HTML.
        StringBuilder builder = new StringBuilder("<html><body style='width: %dpx'>This version of the pack is not compatible with the current version of STM32CubeMX.<br>It is compatible");
        String minMxVersion = xmlNode.getMinVersion();
        String maxMxVersion = xmlNode.getMaxVersion();
        // Equal bounds give the single-version wording; otherwise each non-empty bound adds a
        // clause, so min X with an empty max gives " with STM32CubeMX from X".
        if (minMxVersion.equals(maxMxVersion)) {
            builder.append(" only with STM32CubeMX " + minMxVersion);
        } else {
            builder.append(" with STM32CubeMX");
            if (!minMxVersion.isEmpty()) {
                builder.append(" from " + minMxVersion);
            }
            if (!maxMxVersion.isEmpty()) {
                builder.append(" up to " + maxMxVersion);
            }
        }
        builder.append(".</body></html>");

        compatibilityHtmlDescription = builder.toString();
    }
}
