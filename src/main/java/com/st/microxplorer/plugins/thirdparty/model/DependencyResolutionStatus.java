package com.st.microxplorer.plugins.thirdparty.model;

/* Status in dependency resolution. Ordered from the best to the worst */
public enum DependencyResolutionStatus {
    EMPTY,
    SOLVED,
    SOLVED_WITH_INTERNAL_SOLUTION,
    SOLVED_WITHOUT_INTERNAL_SOLUTION,
    NOT_SOLVED;

	/**
	 * Relies on declaration order: a later constant is worse, e.g. NOT_SOLVED.isWorstThan(SOLVED)
	 * is true and EMPTY is worse than nothing.
	 */
	public boolean isWorstThan(DependencyResolutionStatus otherStatus) {
		return Integer.compare(this.ordinal(),otherStatus.ordinal())>0;
	}
}
