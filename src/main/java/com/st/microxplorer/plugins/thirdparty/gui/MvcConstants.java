package com.st.microxplorer.plugins.thirdparty.gui;

/**
 * MvcConstants is the repository of all constants that are used in the MVC java package
 */
public final class MvcConstants {

    /**
     * Private constructor
     */
    private MvcConstants() {
        // Fails any attempt to build an instance, including one made by reflection, since this
        // class only holds constants.
        throw new AssertionError();
    }

    /**
     * MVC Events
     */
    public static final int PACK_ADDED_CTE = 70;

    /**
     * MVC Events
     */
    public static final int MODEL_HAS_BEEN_UPDATED_CTE = 72;

    /**
     * MVC Events
     */
    public static final int IOC_HAS_BEEN_LOADED_CTE = 73;

    /**
     * MVC Events
     */
    public static final int NEW_PROJECT_CTE = 76;

    /**
     * MVC Events
     */
    public static final int PACK_REMOVED_CTE = 77;

    /**
     * MVC Events
     */
    public static final int LABEL_ADDED_CTE = 78;

    /**
     * MVC Events
     */
    public static final int LABEL_REMOVED_CTE = 79;

    /**
     * Sits outside the 70-79 range used by the other event codes, so it cannot collide with them.
     */
    public static final int NO_CMSIS_PACK_AVAILABLE_CTE = 120;

    /**
     * The five pack download state keys below are compared as plain strings, so their exact
     * spelling matters to every reader of them.
     */
    public static final String PACK_MUST_BE_DOWNLOADED="PackMustBeDownloaded";

    public static final String PACK_NOT_DOWNLOADED="PackNotDownloaded";

    public static final String PACK_DOWNLOADED="PackDownloaded";

    public static final String PACK_DOWNLOADED_WITH_IPMODE="PackDownloadedWithIpMode";

    public static final String PACK_DOWNLOADED_WITH_ERRORS="PackDownloadedWithErrors";

    /**
     * Separator placed between entries when a list of matching components is joined into one
     * string.
     */
    public static final String MATCHING_CMP_SEPARATOR = ",";

    /**
     * Tri-state compatibility: -1 means not yet known, 1 compatible, 0 not compatible.
     */
    public static final int PACK_COMPATIBIITY_UNKNOWN = -1;

    public static final int PACK_IS_COMPATIBLE = 1;

    public static final int PACK_IS_NOT_COMPATIBLE = 0;
}
