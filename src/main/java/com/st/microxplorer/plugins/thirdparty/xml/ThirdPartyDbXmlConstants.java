/*
 * Holds the fixed tag names, attribute names, schema version strings and processor core names for
 * the third-party pack database XML. ThirdPartyDb uses the root and version strings to build a new
 * file and the two pack tag names to sort the root's children when reading and updating. The pack
 * classes use the attribute names to read vendor, name and version from each pack element. The
 * values are matched exactly against existing files, so renaming one stops older files from
 * matching it.
 */
package com.st.microxplorer.plugins.thirdparty.xml;

public final class ThirdPartyDbXmlConstants {

	/**
	 * Throwing here stops the class from being instantiated even through reflection, so it only
	 * ever serves as a holder of static constants.
	 */
	private ThirdPartyDbXmlConstants()  {
    throw new AssertionError();
  }
	
	/**
	 * Schema constants
	 */
	public static final String ELEMENT_PACKAGE_ROOT_CTE = "ThirdPartyMws";
	/**
	 * Passed to createXml and written as a root attribute when ThirdPartyDb has to create a
	 * missing database file.
	 */
	public static final String THIRD_PARTY_DB_SCHEMA_VERSION_CTE = "1.0";
	/**
	 * Used only as the first argument to setRootAttributes when a new database file's root is
	 * created.
	 */
	public static final String THIRD_PARTY_DB_CTE = "thirdPartyDb";

	/**
	 * ThirdPartyDb compares these tag names with case-sensitive equals against each child of the
	 * root, so a child with any other name is skipped on read and on update.
	 */
	public static final String ELEMENT_THIRD_PARTY_SOFTWARE_PACK_CTE  = "ThirdPartySoftwarePack";
	public static final String ELEMENT_INTEGRATED_SOFTWARE_PACK_CTE  = "IntegratedSoftwarePack";

	public static final String ELEMENT_PACK_DESCRIPTION_CTE = "PackDescription";

	public static final String ELEMENT_PACK_KEYWORDS_CTE = "KeyWords";
	public static final String ELEMENT_PACK_KEYWORD_CTE = "KeyWord";
	
	public static final String ELEMENT_PACK_APIS_CTE = "apis";
	public static final String ELEMENT_PACK_API_CTE = "api";

	public static final String ELEMENT_SUPPORTED_DEVICES_CTE = "SupportedDevices";
	
	public static final String ELEMENT_COMPONENTS_CTE = "Components";
	
	public static final String ELEMENT_OFFER_CTE = "Offer";
	
	public static final String ELEMENT_DEPENDENCY_CTE = "Dependency";

	public static final String ELEMENT_ACCEPT_CTE = "accept";

	public static final String ELEMENT_REQUIRE_CTE = "require";
	
	public static final String ELEMENT_DENY_CTE = "deny";

	public static final String ATTRIBUTE_NAME_CTE   = "Name";
	/**
	 * Vendor, Name and Version together identify a pack; lookups in ThirdPartyDb compare all three
	 * ignoring case.
	 */
	public static final String ATTRIBUTE_VENDOR_CTE = "Vendor";
	public static final String ATTRIBUTE_VERSION_CTE = "Version";
	public static final String ATTRIBUTE_DEPRECATED_CTE = "Deprecated";	
	public static final String ATTRIBUTE_REPLACEMENT_CTE = "Replacement";	
	public static final String ATTRIBUTE_IP_CONFIG_CTE = "IpConfig";
	public static final String ATTRIBUTE_IP_MODE_CTE = "IpMode";
	public static final String ATTRIBUTE_POPULATE_CTE = "Populate";
	public static final String ATTRIBUTE_LICENSE_CTE = "License";
    public static final String ATTRIBUTE_MADE_FOR_STM32_CTE = "MadeForSTM32";
    public static final String ATTRIBUTE_LABEL_VERSION_CTE = "LabelVersion";
	public static final String ATTRIBUTE_COMPATIBILITY_FILE_CTE = "Compatibility";
	
	public static final String ATTRIBUTE_ID_CTE = "id";
	public static final String ATTRIBUTE_DFAMILY_CTE = "Dfamily";
	public static final String ATTRIBUTE_DSUBFAMILY_CTE = "DsubFamily";
	public static final String ATTRIBUTE_DVENDOR_CTE = "Dvendor";
	public static final String ATTRIBUTE_DNAME_CTE = "Dname";
	public static final String ATTRIBUTE_DCORE_CTE = "Dcore";
	
	public static final String PROCESSOR_CORE_SC000_CTE = "SC000";
	public static final String PROCESSOR_CORE_SC300_CTE = "SC300";
	public static final String PROCESSOR_CORE_CORTEX_M0_CTE = "Cortex-M0";
	public static final String PROCESSOR_CORE_CORTEX_M0_PLUS_CTE = "Cortex-M0+";
	public static final String PROCESSOR_CORE_CORTEX_M1_CTE = "Cortex-M1";
	public static final String PROCESSOR_CORE_CORTEX_M3_CTE = "Cortex-M3";
	public static final String PROCESSOR_CORE_CORTEX_M23_CTE = "Cortex-M23";
	public static final String PROCESSOR_CORE_CORTEX_M33_CTE = "Cortex-M33";
	public static final String PROCESSOR_CORE_CORTEX_M4_CTE = "Cortex-M4";
	public static final String PROCESSOR_CORE_CORTEX_M7_CTE = "Cortex-M7";
	public static final String PROCESSOR_CORE_CORTEX_R4_CTE = "Cortex-R4";
	public static final String PROCESSOR_CORE_CORTEX_R5_CTE = "Cortex-R5";
	public static final String PROCESSOR_CORE_CORTEX_A8_CTE = "Cortex-A8";
	public static final String PROCESSOR_CORE_CORTEX_A9_CTE = "Cortex-A9";
	public static final String PROCESSOR_CORE_CORTEX_A15_CTE = "Cortex-A15";
}
