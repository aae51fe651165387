package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Objects of this class contain statistics about Visits.
 *
 */
public class BCInsights implements Parcelable {

	/**
	 * Used by Android to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new InsightsCreator();
	private Date endDate;
	private BCInsights.BCInsightsPeriod period;
	private long duration;
	private int totalNumOfVisits;
	private int totalNumOfVisitors;
	private int totalNumOfNewVisitors;
	private int totalNumOfReturningVisitors;
	private double totalDurationOfVisits;
	private double averageDurationOfVisits;
	private BCPeriodicInsights[] insights;

	public BCInsights() {
	}

	/* package */ BCInsights(Parcel in) {
		// Read as a nullable Long, so a missing end date comes back as null rather than epoch 0.
		Long end = (Long) in.readValue(Long.class.getClassLoader());
		if (end != null) {
			endDate = new Date(end);
		}
		period = (BCInsights.BCInsightsPeriod) in.readSerializable();
		duration = in.readLong();
		totalNumOfVisits = in.readInt();
		totalNumOfVisitors = in.readInt();
		totalNumOfNewVisitors = in.readInt();
		totalNumOfReturningVisitors = in.readInt();
		totalDurationOfVisits = in.readDouble();
		averageDurationOfVisits = in.readDouble();
		// A null array written by writeTypedArray comes back as null.
		insights = in.createTypedArray(BCPeriodicInsights.CREATOR);
	}

	public static long getPeriodAsInt(BCInsights.BCInsightsPeriod period) {

		long result = 1;

		if (period == BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY) {
			result = 1;
		} else if (period == BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK) {
			result = 24;
		} else if (period == BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH) {
			result = 720;
		}

		return result;
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors.
		return 0;
	}

	/**
	 * Returns the average length of the visits.
	 *
	 * @return The average length of each visit.
	 */
	public double getAverageDurationOfVisits() {
		return averageDurationOfVisits;
	}

	public long getDuration() {
		return duration;
	}

	public Date getEndDate() {
		return endDate;
	}

	public BCInsights.BCInsightsPeriod getPeriod() {
		return period;
	}

	/**
	 * Returns the stored array itself, so changes to its elements affect this object.
	 */
	public BCPeriodicInsights[] getPeriodicInsights() {
		return insights;
	}

	/**
	 * Returns the total duration of the visits.
	 *
	 * @return The total time someone was within this site.
	 */
	public double getTotalDurationOfVisits() {
		return totalDurationOfVisits;
	}

	/**
	 * Returns the number of first time visitors.
	 *
	 * @return Total number of Persons identified for the first time
	 */
	public int getTotalNumOfNewVisitors() {
		return totalNumOfNewVisitors;
	}

	/**
	 * Returns the number of previously seen visitors.
	 *
	 * @return Number of Persons we had seen previously
	 */
	public int getTotalNumOfReturningVisitors() {
		return totalNumOfReturningVisitors;
	}

	/**
	 * Returns the total number of unique visitors.
	 *
	 * @return Total number of visitors
	 */
	public int getTotalNumOfVisitors() {
		return totalNumOfVisitors;
	}

	/**
	 * Returns the total number of visits.
	 *
	 * @return Repeated uses of this site.
	 */
	public int getTotalNumOfVisits() {
		return totalNumOfVisits;
	}

	/**
	 * Set the average length of visits for this site.
	 *
	 * @param pAverageDurationOfVisits Length for each visit.
	 */
	public void setAverageDurationOfVisits(double pAverageDurationOfVisits) {
		averageDurationOfVisits = pAverageDurationOfVisits;
	}

	public void setDuration(long pDuration) {
		duration = pDuration;
	}

	public void setEndDate(Date pEndDate) {
		endDate = pEndDate;
	}

	public void setPeriod(BCInsights.BCInsightsPeriod pPeriod) {
		period = pPeriod;
	}

	public void setPeriodicInsights(BCPeriodicInsights[] pPeriodicInsights) {
		insights = pPeriodicInsights;
	}

	/**
	 * Set the length of time spent on this site.
	 *
	 * @param pTotalDurationOfVisits Length in all visits.
	 */
	public void setTotalDurationOfVisits(double pTotalDurationOfVisits) {
		totalDurationOfVisits = pTotalDurationOfVisits;
	}

	/**
	 * Set the number of Persons seen for the first time.
	 *
	 * @param pTotalNumOfNewVisitors Number of Persons who have never been seen before
	 */
	public void setTotalNumOfNewVisitors(int pTotalNumOfNewVisitors) {
		totalNumOfNewVisitors = pTotalNumOfNewVisitors;
	}

	/**
	 * Set the number of previous visitors of this site.
	 *
	 * @param pTotalNumOfReturningVisitors Number of Persons who have been seen before
	 */
	public void setTotalNumOfReturningVisitors(int pTotalNumOfReturningVisitors) {
		totalNumOfReturningVisitors = pTotalNumOfReturningVisitors;
	}

	/**
	 * Set the number of unique visitors of this site.
	 *
	 * @param pTotalNumOfVisitors Number of Persons who have visited this site.
	 */
	public void setTotalNumOfVisitors(int pTotalNumOfVisitors) {
		totalNumOfVisitors = pTotalNumOfVisitors;
	}

	/**
	 * Set the number of visits for this site.
	 *
	 * @param pTotalNumOfVisits Repeated uses of this site.
	 */
	public void setTotalNumOfVisits(int pTotalNumOfVisits) {
		totalNumOfVisits = pTotalNumOfVisits;
	}

	/**
	 * Field order here defines the wire layout read by the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Boxed millis or null, paired with readValue on the reading side.
		dest.writeValue(endDate == null ? null : endDate.getTime());
		dest.writeSerializable(period);
		dest.writeLong(duration);
		dest.writeInt(totalNumOfVisits);
		dest.writeInt(totalNumOfVisitors);
		dest.writeInt(totalNumOfNewVisitors);
		dest.writeInt(totalNumOfReturningVisitors);
		dest.writeDouble(totalDurationOfVisits);
		dest.writeDouble(averageDurationOfVisits);
		dest.writeTypedArray(insights, flags);
	}

    /**
     * getOrder gives 0 to 3 in declaration order, the same as ordinal(). Display names are plain
     * English labels.
     */
    public enum BCInsightsPeriod {
    	BC_INSIGHTS_PERIOD_DAY("Day", 0),
        BC_INSIGHTS_PERIOD_WEEK("Week", 1), 
        BC_INSIGHTS_PERIOD_MONTH("Month", 2), 
        BC_INSIGHTS_PERIOD_YEAR("Year", 3);

    	private String mDisplayName;
    	private int mValue;

    	private BCInsightsPeriod(String displayName, int value) {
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
}
