package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Predefined rules for filtering a list of {@link BCBeacon}.
 */
public class BCEventFilter implements IBCEventFilter {

	/**
	 * Log tag shared by the filter callbacks in this package.
	 */
	protected static final String TAG = "BCEventFilter";

    private BCEventFilterCallback mEventFilterCallback;
    /**
     * Kept as a Boolean so an unset value (null) reads as false in
     * shouldApplyFilterWhenNoBeaconsRemaining.
     */
    private Boolean mShouldApplyFilterWhenNoBeaconsRemaining;
    /**
     * State handed to the callback on every call. It lives as long as this filter, so it is shared
     * by every event the filter sees. Each callback picks its own keys: beacon ID, serial number
     * or fixed strings.
     */
    private Map mFilterState;
	
	public BCEventFilter()
	{
	}

    /**
     * Matches the last beacon to go unmatched once every tracked beacon has been unmatched for longer than the interval.
     *
     * @param timeInterval the interval in milliseconds
     */
    public static BCEventFilter filterByExitedAllBeaconsAfterTimeInterval(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new ExitedAllBeaconsAfterIntervalFilter(timeInterval));
        // Exits are found by sweeping stored state, not the current list, so the filter must still
        // run on calls where no beacons remain.
        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);
        return filter;
    }

    /**
     * Matches beacons that have gone unmatched for longer than the interval.
     *
     * @param timeInterval the interval in milliseconds
     */
    public static BCEventFilter filterByExitedBeaconAfterTimeIntervalUnmatched(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new ExitedBeaconAfterIntervalFilter(timeInterval));
        // Exits are found by sweeping stored state, so this filter must also run when the beacon
        // list is empty.
        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);
        return filter;
    }

    /**
     * Matches a beacon when it was not matched within the interval before.
     *
     * @param timeInterval the interval in milliseconds
     */
    public static BCEventFilter filterByEnteredBeaconResetAfterTimeIntervalUnmatched(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new EnteredBeaconResetAfterIntervalFilter(timeInterval));
        return filter;
    }

    /**
     * Passes all beacons through unless any beacon was matched within the interval before.
     *
     * @param timeInterval the interval in milliseconds
     */
    public static BCEventFilter filterByEnteredAnyBeaconResetAfterTimeIntervalAllUnmatched(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new EnteredAnyBeaconResetAfterIntervalFilter(timeInterval));
        return filter;
    }

    /**
     * Matches each beacon, by serial number, only the first time it is seen.
     */
    public static BCEventFilter filterByNeverEnteredBeacon() {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new NeverEnteredBeaconFilter());
        return filter;
    }

    /**
     * Matches beacons that have new reassembled block data of the given type.
     *
     * @param dataType the block data type
     */
    public static BCEventFilter filterByReassembledBlockDataWithDataType(final BCBeaconUpdates.BCBlockDataType dataType) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new ReassembledBlockDataFilter(dataType));
        // Also marked to run when no beacons remain.
        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);
        return filter;
    }

    /**
     * Matches beacons whose proximity is in the list.
     *
     * @param proximities the accepted proximities
     */
    public static BCEventFilter filterByProximities(final List proximities) {
        return filterByPredicate(new ProximitiesFilter(proximities));
    }

    /**
     * Matches beacons with the given proximity.
     *
     * @param proximity the accepted proximity
     */
    public static BCEventFilter filterByProximity(final BCBeacon.BCProximity proximity) {
        return filterByPredicate(new ProximityFilter(proximity));
    }

    /**
     * Matches beacons whose beacon ID is in the list.
     *
     * @param beaconIDs the accepted beacon IDs
     */
    public static BCEventFilter filterByIDs(final List beaconIDs) {
        return filterByPredicate(new BeaconIdsFilter(beaconIDs));
    }

    /**
     * The predicate receives all custom values wrapped as one List, not a single value. A beacon
     * with null custom values never matches.
     */
    static boolean hasCustomValueMatchingPredicate(BCBeacon beacon, BCPredicate predicate) {
        if (beacon.getCustomValues() == null) {
            return false;
        }
        return predicate.apply(Arrays.asList(beacon.getCustomValues()));
    }

    /**
     * Same rule for a category: the predicate gets the whole custom value list, and null never
     * matches.
     */
    static boolean hasCustomValueMatchingPredicate(BCCategory category, BCPredicate predicate) {
        if (category.getCustomValues() == null) {
            return false;
        }
        return predicate.apply(Arrays.asList(category.getCustomValues()));
    }

    /**
     * Matches beacons whose accuracy lies within the inclusive range.
     *
     * @param minAccuracy the lower bound
     * @param maxAccuracy the upper bound
     */
    public static BCEventFilter filterByAccuracyRangeFrom(final double minAccuracy, final double maxAccuracy) {
        return filterByPredicate(new AccuracyRangeFilter(minAccuracy, maxAccuracy));
    }

    /**
     * Matches beacons that have a custom value with one of the keys.
     *
     * @param keys the accepted custom value keys
     */
    public static BCEventFilter filterByCustomValuesWithKeys(final List keys) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new CustomValuesWithKeysFilter(keys));
        return filter;
    }

    /**
     * Matches beacons that satisfy the predicate.
     *
     * @param predicate the predicate applied to each beacon
     */
    public static BCEventFilter filterByPredicate(final BCPredicate predicate) {
        BCEventFilter filter = new BCEventFilter();
        // This callback ignores the filter state, so a match depends only on the current beacon
        // list and the predicate.
        filter.setEventFilterCallback(new BeaconPredicateFilter(predicate));
        return filter;
    }

    /**
     * Matches beacons that have a category with one of the IDs.
     *
     * @param categoryIDs the accepted category IDs
     */
    public static BCEventFilter filterByCategoriesWithIDs(final List categoryIDs) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new CategoriesWithIdsFilter(categoryIDs));
        return filter;
    }

    /**
     * Matches beacons that have a category with a custom value with one of the keys.
     *
     * @param keys the accepted custom value keys
     */
    public static BCEventFilter filterByCategoriesWithCustomValueKeys(final List keys) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new CategoriesWithCustomValueKeysFilter(keys));
        return filter;
    }

    /**
     * The predicate receives the beacon's whole category list as one List. Null categories never
     * match.
     */
    static boolean hasCategoryMatchingPredicate(BCBeacon beacon, BCPredicate predicate) {
        if (beacon.getCategories() == null) {
            return false;
        }
        return predicate.apply(Arrays.asList(beacon.getCategories()));
    }

    /**
     * Matches beacons that have a category with one of the names.
     *
     * @param categoryNames the accepted category names
     */
    public static BCEventFilter filterByCategoriesNamed(final List categoryNames) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new CategoriesNamedFilter(categoryNames));
        return filter;
    }

    /**
     * Matches beacons whose site name is in the list.
     *
     * @param siteNames the accepted site names
     */
    public static BCEventFilter filterBySitesNamed(final List siteNames) {
        return filterByPredicate(new SitesNamedFilter(siteNames));
    }

    /**
     * Matches beacons whose site ID is in the list.
     *
     * @param siteIDs the accepted site IDs
     */
    public static BCEventFilter filterBySitesWithIDs(final List siteIDs) {
        return filterByPredicate(new SitesWithIdsFilter(siteIDs));
    }

    /**
     * Matches beacons belonging to a site that satisfies the predicate.
     *
     * @param predicate the predicate applied to each site
     */
    public static BCEventFilter filterBySitesWithPredicate(final BCPredicate predicate) {
        BCEventFilter filter = new BCEventFilter();
        // The predicate is applied to sites, not beacons. Beacons are then kept if they belong to
        // a site that passed.
        filter.setEventFilterCallback(new SitesWithPredicateFilter(predicate));
        return filter;
    }

    /**
     * Matches the first beacon of the list when its ID differs from the previous match.
     */
    public static BCEventFilter filterByClosestBeaconChanged() {
        BCEventFilter filter = new BCEventFilter();
        // The first entry is treated as the closest, so the result depends on the order of the
        // list the filter is given.
        filter.setEventFilterCallback(new ClosestBeaconChangedFilter());
        return filter;
    }

    /**
     * Matches the first beacon of the list with a non-negative accuracy.
     */
    public static BCEventFilter filterByClosestBeacon() {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new ClosestBeaconFilter());
        return filter;
    }

    /**
     * Passes all beacons through if the event was last triggered longer ago than the interval.
     *
     * @param timeInterval the interval in milliseconds
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenTriggers(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new MinTimeBetweenTriggersFilter(timeInterval));
        return filter;
    }

    /**
     * Matches each beacon at most once per interval.
     *
     * @param timeInterval the interval in milliseconds
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenBeaconMatches(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new MinTimeBetweenBeaconMatchesFilter(timeInterval));
        return filter;
    }

    /**
     * Matches a beacon once it has been heard for longer than the interval; a gap longer than
     * maxIntervalBetween restarts the count.
     *
     * @param timeInterval the interval in milliseconds
     * @param maxIntervalBetween the longest allowed gap in milliseconds
     */
    public static BCEventFilter filterByMinTimeIntervalBeaconMatched(final long timeInterval, final long maxIntervalBetween) {
        BCEventFilter filter = new BCEventFilter();
        // The callback takes the gap timeout first and the minimum duration second, which is the
        // reverse of this method's parameters.
        filter.setEventFilterCallback(new MinTimeBeaconMatchedFilter(maxIntervalBetween, timeInterval));
        return filter;
    }

    /**
     * Replaces each beacon's accuracy with its mean over the interval and sorts by accuracy.
     * Intervals under 2000 ms pass the beacons through unchanged.
     *
     * @param timeInterval the interval in milliseconds
     */
    public static BCEventFilter filterApplySmoothedAccuracyOverTimeInterval(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();
        // The window holds up to timeInterval/1000 + 1 samples per beacon. For example, 5000 ms
        // keeps 6 samples.
        filter.setEventFilterCallback(new SmoothedAccuracyOverIntervalFilter(timeInterval));
        return filter;
    }

    /**
     * Replaces each beacon's RSSI with its mean over the interval, recomputes the accuracy and sorts by accuracy.
     * Intervals under 2000 ms pass the beacons through unchanged.
     *
     * @param timeInterval the interval in milliseconds
     */
    public static BCEventFilter filterApplySmoothedRSSIOverTimeInterval(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();
        // Same window size as the accuracy smoother: 5000 ms keeps up to 6 RSSI readings per
        // beacon.
        filter.setEventFilterCallback(new SmoothedRssiOverIntervalFilter(timeInterval));
        return filter;
    }

    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context) {
        // The state map is created on first use and kept for the life of this filter.
        if (mFilterState == null) {
            mFilterState = new ConcurrentHashMap();
        }
        // With no callback the filter matches nothing and returns a new empty list. A callback
        // that returns null has its null passed through unchanged.
        if (getEventFilterCallback() != null) {
            return getEventFilterCallback().filterBeaconsForEvent(context, mFilterState);
        } else {
            return new ArrayList<BCBeacon>();
        }
    }

    /**
     * Returns the {@link BCEventFilterCallback} used for filtering events.
     */

    public BCEventFilterCallback getEventFilterCallback() {
        return mEventFilterCallback;
    }

    /**
     * Set the {@link BCEventFilterCallback} used for filtering events.
     *
     * @param eventFilterCallback the event filter callback
     */

    public void setEventFilterCallback(BCEventFilterCallback eventFilterCallback) {
        this.mEventFilterCallback = eventFilterCallback;
    }

    /**
     * Whether or not to apply the filter when no beacons remain. Default is false.
     *
     * @param shouldApplyFilterWhenNoBeaconsRemaining whether or not to apply the filter when no beacons remain.
     */
    public void setShouldApplyFilterWhenNoBeaconsRemaining(Boolean shouldApplyFilterWhenNoBeaconsRemaining) {
        this.mShouldApplyFilterWhenNoBeaconsRemaining = shouldApplyFilterWhenNoBeaconsRemaining;
    }

    /**
     * Retrieves whether or not to apply the filter when no beacons remain.
     *
     */
    public Boolean shouldApplyFilterWhenNoBeaconsRemaining() {
        // An unset value counts as false.
        return (mShouldApplyFilterWhenNoBeaconsRemaining == null) ? Boolean.FALSE : mShouldApplyFilterWhenNoBeaconsRemaining;
    }

}
