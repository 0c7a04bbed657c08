package com.st.microxplorer.plugins.thirdparty.engine;

import com.st.ipmodeconfigmanager.xml.FilterComponent;
import com.st.microxplorer.plugins.thirdparty.xml.Components;
import com.st.microxplorer.plugins.thirdparty.xml.XmlPack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class solve Components Dependency.
 */
public class DependencySolver {

	private static final Logger LOGGER = LogManager.getLogger(DependencySolver.class);
	private Map<Long, FilterComponent> offerDb;
	private Map<Long, FilterComponent> dependencyDb;
	private Map<Long, DependencyParser> parsers = new HashMap<Long, DependencyParser>();

	private static final DependencySolver dependencySolver = new DependencySolver();

	private DependencySolver() {
		this.offerDb = new HashMap<Long, FilterComponent>();
		this.dependencyDb = new HashMap<Long, FilterComponent>();
	}

	/** ---------------------------------------------------------------------*/
	/**
	 * @brief This method return the current instance object.
	 * @return current dependencySolver object
	 * @details This method is the dependencySolver getter
	 *
	 * -----------------------------------------------------------------------*/
	public static DependencySolver getInstance() {
		return dependencySolver;
	}

	/** ---------------------------------------------------------------------*/
	/**
	 * @brief This method clear all data object.
	 * @details This method erase all data object reference.
	 *
	 * -----------------------------------------------------------------------*/
	public void clear() {

		this.offerDb.clear();
		this.dependencyDb.clear();
		this.parsers.clear();

	}

	/** ---------------------------------------------------------------------*/
	/**
	 * @brief This method add Components.
	 * @param[in] swPack SW Pack to add in database
	 * @return true if it has been possible to add component to DB else false
	 * @details This method add components to the database.
	 *
	 * -----------------------------------------------------------------------*/
	public boolean addComponents(XmlPack swPack) {
		boolean bRes = false;

		List<Components> swComponents = swPack.getComponentList();
		Long id = (long) -1;

		for (Components cmp : swComponents) {
			List<FilterComponent> fcomps = cmp.getOfferComponents();
			for (FilterComponent fcomp : fcomps) {
				id = fcomp.getId();
				if (!this.offerDb.containsKey(id)) {
					this.offerDb.put(id, fcomp);
					bRes = true;
				}
			}
		}

		for (Components cmp : swComponents) {
			List<FilterComponent> fcomps = cmp.getDependencyComponents();
			for (FilterComponent fcomp : fcomps) {
				id = fcomp.getId();
				if (!this.dependencyDb.containsKey(id)) {
					this.dependencyDb.put(id, fcomp);
					bRes = true;
				}
			}
		}

		return bRes;
	}

	/**
	 * Removes the offer and dependency components of a pack, and the parsers of its components.
	 * @param swPack SW Pack to remove from database
	 */
	public void removeComponents(XmlPack swPack) {
		for (Components cmp : swPack.getComponentList()) {
			for (FilterComponent fcomp : cmp.getOfferComponents()) {
				this.offerDb.remove(fcomp.getId());
				this.parsers.remove(fcomp.getId());
			}
			for (FilterComponent fcomp : cmp.getDependencyComponents()) {
				this.dependencyDb.remove(fcomp.getId());
			}
		}
	}

	/**
	 * Unlike addComponents, putAll overwrites existing entries with the same id.
	 */
	public void initComponent(Map<Long, FilterComponent> offer) {
		this.offerDb.putAll(offer);
	}

	public void initDependency(Map<Long, FilterComponent> dependency) {
		this.dependencyDb.putAll(dependency);
	}

	public Map<Long, FilterComponent> getDependency() {
		return this.dependencyDb;
	}

	public FilterComponent getDependency(Long id) {
		return this.dependencyDb.get(id);
	}

	public Map<Long, FilterComponent> getOffer() {
		return this.offerDb;
	}

	public FilterComponent getOffer(Long id) {
		return this.offerDb.get(id);
	}

	/**
	 * Returns null when no parser was stored for the id.
	 */
	public DependencyParser getParser(Long uniqueId) {
		if (this.parsers.containsKey(uniqueId)) {
			return this.parsers.get(uniqueId);
		}

		return null;
	}
	
	/**
	 * A null parser is ignored and leaves any earlier entry in place.
	 */
	public void setParser(DependencyParser parser, Long uniqueId){
		if(parser != null){
			this.parsers.put(uniqueId ,parser);
		}
		
	}

	/** ---------------------------------------------------------------------*/
	/**
	 * @brief This method searches matching components for the entire pack.
	 * @param[in] sw SW Pack to resolve
	 * @return true if matching dependency components were found else false
	 * @details This method records matching components on each dependency.
	 *
	 * -----------------------------------------------------------------------*/
	public boolean computeMatchingComponent(XmlPack sw) {
		List<Components> swComponents = sw.getComponentList();
		List<FilterComponent> dependencies = new ArrayList<FilterComponent>();
		boolean bUpdate = false;

		// search all component's that offer unique id existing in
		// dependencyExpression
		for (Components cmp : swComponents) {
			List<FilterComponent> allOfferCmp = cmp.getOfferComponents();
			for (FilterComponent f : allOfferCmp) {
				if (f != null) {
					if (!f.getCmpDependencies().isEmpty()) {
						List<FilterComponent> matching = this.searchMatchingCmp(f);
						if ((matching != null) && (!matching.isEmpty())) {
							for (FilterComponent dependency : matching) {
								if (!dependencies.contains(dependency)) {
									dependencies.add(dependency);
									bUpdate = true;
								}
							}
						}

					}
				}
			}
		}

		return bUpdate;
	}

	private List<FilterComponent> searchMatchingCmp(FilterComponent filterComponent) {
		String logicalExpression = filterComponent.getCmpDependencies();

		// A new parser is built for each call and is not stored in the parsers map.
		DependencyParser parser = new DependencyParser(logicalExpression);

		List<FilterComponent> matchComponents = new ArrayList<FilterComponent>();
		FilterComponent dependency = null;
		boolean bRet = parser.parse();

		if (bRet) {
			DependencyNode next = parser.getRoot();
			// Walks the terminals from the root until getNextTerminal returns null.
			do {
				next = parser.getNextTerminal(next);
				if (next != null) {
					List<String> ids = next.getId();
					for (String s : ids) {
						// Ids must be decimal numbers, otherwise Long.parseLong throws
						// NumberFormatException.
						Long l = Long.parseLong(s);

						dependency = this.dependencyDb.get(l);

						// Search matching component
						if (dependency != null) {
							// Each dependency is matched once per expression, even when several
							// terminals list it.
							if (!matchComponents.contains(dependency)) {
								for (FilterComponent offer : this.offerDb.values()) {
									if (dependency.isMatching(offer)) {
										if (dependency.getId() != offer.getId()) {
											dependency.addMatchingCmp(offer.getId());
											// A match with the same name counts as internal; any
											// other match counts as external.
											if (dependency.getName().contentEquals(offer.getName())) {
												dependency.addInternalMatchingCmp(offer.getId());
											} else {
												dependency.addExternalMatchingCmp(offer.getId());
											}
										}

									}
								}
								// Only dependencies with at least one match are returned.
								if (!dependency.getMatchingCmp().isEmpty()) {
									matchComponents.add(dependency);
								}
							}

						}

					}
				}
			} while (next != null);
		}

		return matchComponents;
	}

	
}
