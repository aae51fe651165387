package com.valtenor.sdk;

/**
 * getOrder gives 0 to 3 in declaration order, the same as ordinal(). Display names are plain
 * English labels.
 */
public enum BCInsights$BCInsightsPeriod {
	BC_INSIGHTS_PERIOD_DAY("Day", 0),
    BC_INSIGHTS_PERIOD_WEEK("Week", 1), 
    BC_INSIGHTS_PERIOD_MONTH("Month", 2), 
    BC_INSIGHTS_PERIOD_YEAR("Year", 3);

	private String mDisplayName;
	private int mValue;

	private BCInsights$BCInsightsPeriod(String displayName, int value) {
		mDisplayName = displayName;
		mValue = value;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
	
	public int getOrder() {
		return mValue;
	}
}
