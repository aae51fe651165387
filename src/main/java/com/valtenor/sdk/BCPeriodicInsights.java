package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Periodic insights object
 * Use these insights for tracking periodic trends
 */
public class BCPeriodicInsights implements Parcelable {
    /**
     * Holds the statistics of one period as plain values. Setters store them as given, and nothing
     * keeps the average, minimum, maximum and cumulative durations consistent with each other.
     */
    private Date date;
    private int numberOfVisits;
    private int numberOfVisitors;
    private int numberOfNewVisitors;
    private int numberOfReturningVisitors;
    private double averageDurationOfVisits;
    private double minDurationOfVisits;
    private double maxDurationOfVisits;
    private double cumulativeDurationOfVisits;

    /**
     * Leaves every count and duration at 0 and the date null until set.
     */
    public BCPeriodicInsights() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering only one side shifts every later
     * field.
     */
    BCPeriodicInsights(Parcel in) {
        // The date travels as a nullable Long of milliseconds, so a null date stays null, and 1000
        // ms comes back as new Date(1000).
        Long tmpDate = (Long) in.readValue(Long.class.getClassLoader());
        if (tmpDate != null) {
            this.date = new Date(tmpDate);
        }
        this.numberOfVisits = in.readInt();
        this.numberOfVisitors = in.readInt();
        this.numberOfNewVisitors = in.readInt();
        this.numberOfReturningVisitors = in.readInt();
        this.averageDurationOfVisits = in.readDouble();
        this.minDurationOfVisits = in.readDouble();
        this.maxDurationOfVisits = in.readDouble();
        this.cumulativeDurationOfVisits = in.readDouble();
    }

    /**
     * Used by the platform to recreate instances from a parcel.
     */
    public static final Parcelable.Creator<BCPeriodicInsights> CREATOR = new BCPeriodicInsightsCreator();

    /**
     * Gets the average duration of visits to the site during this particular time period
     *
     * @return double value
     */
    public double getAverageDurationOfVisits() {
        return averageDurationOfVisits;
    }

    /**
     * Gets the total duration of visits to the site during this particular time period
     *
     * @return double value
     */
    public double getCumulativeDurationOfVisits() {
        return cumulativeDurationOfVisits;
    }

    /**
     * Gets the date of this period
     *
     * @return date value
     */
    public Date getDate() {
        return date;
    }

    /**
     * Gets the maximum duration of visits to the site during this particular time period
     *
     * @return double value
     */
    public double getMaxDurationOfVisits() {
        return maxDurationOfVisits;
    }

    /**
     * Gets the minimum duration of visits to the site during this particular time period
     *
     * @return double value
     */
    public double getMinDurationOfVisits() {
        return minDurationOfVisits;
    }

    /**
     * Gets the number of new visitors to the site during this particular time period (i.e. Not returning Visitors)
     *
     * @return integer value
     */
    public int getNumberOfNewVisitors() {
        return numberOfNewVisitors;
    }

    /**
     * Gets the number of returning visitors.
     *
     * @return integer value
     */
    public int getNumberOfReturningVisitors() {
        return numberOfReturningVisitors;
    }

    /**
     * Gets the number of various visitors visiting the site during this particular time period.
     *
     * @return integer value
     */
    public int getNumberOfVisitors() {
        return numberOfVisitors;
    }

    /**
     * Gets the number of visits to the site during this particular time period.
     *
     * @return integer value
     */
    public int getNumberOfVisits() {
        return numberOfVisits;
    }

    /**
     * Sets the average duration of visits to the site during this particular time period
     */
    public void setAverageDurationOfVisits(double averageDurationOfVisits) {
        this.averageDurationOfVisits = averageDurationOfVisits;
    }

    /**
     * Sets the total duration of visits to the site during this particular time period
     */
    public void setCumulativeDurationOfVisits(double cumulativeDurationOfVisits) {
        this.cumulativeDurationOfVisits = cumulativeDurationOfVisits;
    }

    /**
     * Sets the date of the period
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Sets the maximum duration of visits to the site during this particular time period
     */
    public void setMaxDurationOfVisits(double maxDurationOfVisits) {
        this.maxDurationOfVisits = maxDurationOfVisits;
    }

    /**
     * Sets the minimum duration of visits to the site during this particular time period
     */
    public void setMinDurationOfVisits(double minDurationOfVisits) {
        this.minDurationOfVisits = minDurationOfVisits;
    }

    /**
     * Sets the number of new visitors to the site during this particular time period (i.e. Not returning Visitors)
     */
    public void setNumberOfNewVisitors(int numberOfNewVisitors) {
        this.numberOfNewVisitors = numberOfNewVisitors;
    }

    /**
     * Sets the number of returning visitors.
     */
    public void setNumberOfReturningVisitors(int numberOfReturningVisitors) {
        this.numberOfReturningVisitors = numberOfReturningVisitors;
    }

    /**
     * Sets the number of various visitors visiting the site during this particular time period.
     */
    public void setNumberOfVisitors(int numberOfVisitors) {
        this.numberOfVisitors = numberOfVisitors;
    }

    /**
     * Sets the number of visits to the site during this particular time period.
     */
    public void setNumberOfVisits(int numberOfVisits) {
        this.numberOfVisits = numberOfVisits;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeValue records a null marker for a missing date, which the constructor turns back
        // into a null field.
        out.writeValue(this.date == null ? null : this.date.getTime());
        // The four counts are written as ints, then the four durations as doubles, matching the
        // read order.
        out.writeInt(this.numberOfVisits);
        out.writeInt(this.numberOfVisitors);
        out.writeInt(this.numberOfNewVisitors);
        out.writeInt(this.numberOfReturningVisitors);
        out.writeDouble(this.averageDurationOfVisits);
        out.writeDouble(this.minDurationOfVisits);
        out.writeDouble(this.maxDurationOfVisits);
        out.writeDouble(this.cumulativeDurationOfVisits);
    }

    /**
     * No file descriptors are written, so no content flags apply.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
