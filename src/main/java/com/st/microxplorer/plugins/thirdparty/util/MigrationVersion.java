package com.st.microxplorer.plugins.thirdparty.util;

import com.st.microxplorer.plugins.thirdparty.xml.XmlThirdPartyPack;
import com.st.microxplorer.util.VersionDescriptor;

import java.util.List;

/**
 * Class used to store the few information STM32CubeMX needs to know about a particular
 * version of the cmsis pack. It's used to define the migration path when a break in
 * compatibility occurs.
 */
public class MigrationVersion implements Comparable<MigrationVersion> {
  /* The version of this pack */
  public final VersionDescriptor version;
  /* true if this release provides a compatibility file */
  public final boolean hasCompatibilityFile;
  /* true if this release can be used to migrate an older CMSIS pack */
  public final boolean canBeUsedForMigration;
  /* true if this CMSIS pack has a different major version than the migration origin */
  public final boolean breaksCompatibility;
  /* true if this pack is already installed in the workspace */
  public final boolean isInstalled;
  /* true if this pack is compatible with the current STM32CubeMX version */
  public final boolean isCompatibleWithMx;
  /* The full name of the cmsis pack */
  public final String packFullName;

  /**
   * Possible status level of a compatible pack for the current one.
   */
  public static enum Status {
    /**
     * Nothing known about this pack
     */
    NONE("No information for migration", ""),
    /**
     * The most recent one between all the compatible packs
     */
    BEST("Best CMSIS pack for migration", "best"),
    /**
     * The oldest one between all the compatible packs
     */
    NEAREST("Nearest CMSIS pack for migration", "nearest"),
    /**
     * The pack actually breaks compatibility
     */
    COMPATIBILITY_BREAK("CMSIS pack break compatibility", "compatibility break");
    
    public final String tooltip;
    public final String shortText;
    
    private Status(String tooltip, String shortText) {
      this.tooltip = tooltip;
      this.shortText = shortText;
    }
  }
  
  /**
   * Every instance starts as NONE; only applyStatus or an explicit setStatus call changes it.
   */
  private Status status = Status.NONE;

  public MigrationVersion(String text, VersionDescriptor migrationOrigin, boolean hasCompatibilityFile,
                          boolean isInstalled, boolean isCompatibleWithMx) {
    // Text-built versions carry "-" as the full name, since no pack object is available to supply
    // one.
    this(new VersionDescriptor(text),
         migrationOrigin, hasCompatibilityFile, isInstalled, isCompatibleWithMx, "-");
  }

  public MigrationVersion(XmlThirdPartyPack pack, VersionDescriptor migrationOrigin) {
    this(pack.getVersionDescriptor(),
         migrationOrigin,
         pack.hasCompatibilityFile(),
         pack.isPopulate(),
         pack.isCompatible(),
         pack.getFullName());
  }

  private MigrationVersion(VersionDescriptor version,
                           VersionDescriptor migrationOrigin,
                           boolean hasCompatibilityFile,
                           boolean isInstalled,
                           boolean isCompatibleWithMx,
                           String packFullName) {
    this.version = version;
    this.hasCompatibilityFile = hasCompatibilityFile;
    this.isInstalled = isInstalled;
    this.isCompatibleWithMx = isCompatibleWithMx;
    this.packFullName = packFullName;

    // Only the major number decides a break: with origin 2.1.0, version 2.9.0 keeps compatibility
    // while 3.0.0 breaks it.
    breaksCompatibility = version.major != migrationOrigin.major;

    // A newer pack across a major break stays usable when it ships a compatibility file; an older
    // or equal pack across a break is never usable, whatever files it has.
    if (version.isHigherThan(migrationOrigin)) {
      canBeUsedForMigration = !breaksCompatibility || hasCompatibilityFile;
    } else {
      canBeUsedForMigration = !breaksCompatibility;
    }
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status newStatus) {
    this.status = newStatus;
  }

  @Override
  public String toString() {
    return version.toString();
  }

  @Override
  public int compareTo(MigrationVersion other) {
    // Usable packs sort before unusable ones, so the head of a sorted list is usable whenever any
    // entry is.
    if ((canBeUsedForMigration) && (!other.canBeUsedForMigration)) {
      return -1;
    }
    if ((!canBeUsedForMigration) && (other.canBeUsedForMigration)) {
      return 1;
    }
    
    // Within the same usability group, order is by descending version, so newer packs come first.
    return 0 - version.compareTo(other.version);
  }

  /**
   * Analyse the pack list and set the release status of all the compatible packs
   * @param nextPackVersions: the list of the next release found for the current pack
   */
  public static void applyStatus(List<MigrationVersion> nextPackVersions) {
    // Expects a non-empty list already sorted with compareTo; an empty list throws
    // IndexOutOfBoundsException here.
    MigrationVersion first = nextPackVersions.get(0);
    // After sorting, a head that is not usable means no entry in the list is usable.
    if (first.canBeUsedForMigration) {
      first.setStatus(Status.BEST);
    } else {
      first.setStatus(Status.COMPATIBILITY_BREAK);
    }

    int versionCount = nextPackVersions.size();
    if (versionCount > 1) {
      MigrationVersion oldestCompatible = null;
      // Index 0 is skipped so the BEST pack is never also marked NEAREST or COMPATIBILITY_BREAK.
      for (int i = 1; i < versionCount; i++) {
        MigrationVersion current = nextPackVersions.get(i);
        if (!current.canBeUsedForMigration) {
          current.setStatus(Status.COMPATIBILITY_BREAK);
        } else {
          // In descending order, the last usable entry met is the oldest usable one; with only one
          // usable entry there is no NEAREST.
          oldestCompatible = current;
        }
      }

      if (oldestCompatible != null) {
        oldestCompatible.setStatus(Status.NEAREST);
      }

    }
  }
}
