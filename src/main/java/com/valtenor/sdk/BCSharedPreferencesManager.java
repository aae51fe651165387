/*
 * Persists two beacon-region settings in the app's default SharedPreferences. One is the time of
 * the next region-cache attempt, stored as epoch milliseconds; the other is a map of beacon
 * regions by identifier, stored as a JSON array of the regions. Each method gets the preferences
 * from the Context it is given. With a null context, loads return null or an empty map, and clears
 * and stores return early. Writes use commit, so they finish before the method returns, and
 * callers reach the one shared instance through getInstance.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BCSharedPreferencesManager {

    private static final String TAG = "BCSharedPreferencesManager";

    private static final String BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT = "BC_PREF_REGION_CACHE_NEXT_ATTEMP_AT";
    private static final String BC_PREF_BEACON_REGION_FOR_IDENTIFIER = "BC_PREF_BEACON_REGION_FOR_IDENTIFIER";

    public static BCSharedPreferencesManager getInstance() {
        return SingletonHolder.instance;
    }

    public void clearBeaconRegionCacheNextAttemptAt(Context context) {

        if (null == context) {
            return;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT);
        // commit writes synchronously, and its boolean result is not checked.
        editor.commit();
    }

    public void clearBeaconRegionForRegionIdentifier(Context context) {

        if (null == context) {
            return;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(BC_PREF_BEACON_REGION_FOR_IDENTIFIER);
        editor.commit();
    }

    public Date loadBeaconRegionCacheNextAttemptAt(Context context) {

        if (null == context) {
            return null;
        }

        Date date = null;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // A stored 0, which storeBeaconRegionCacheNextAttemptAt writes for a null date, reads back
        // as null, the same as a missing key. So storing null and then loading gives null.
        if (settings.contains(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT)) {
            long dateLong = settings.getLong(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT, 0);
            if (dateLong > 0) {
                date = new Date(dateLong);
            }
        }

        return date;
    }

    public Map loadBeaconRegionForRegionIdentifier(Context context) {

        // A fresh HashMap is returned even when the context is null or nothing is stored, so
        // callers always get a map.
        Map regionForIdentifier = new HashMap();

        if (null == context) {
            return regionForIdentifier;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (settings.contains(BC_PREF_BEACON_REGION_FOR_IDENTIFIER)) {
            String mapJSON = settings.getString(BC_PREF_BEACON_REGION_FOR_IDENTIFIER, "");
            if (!mapJSON.isEmpty()) {
                List<BCBeaconRegion> regions = Arrays.asList(GsonHolder.getGson().fromJson(mapJSON, BCBeaconRegion[].class));
                for (BCBeaconRegion region : regions) {
                    // Keys come from each region's getIdentifier, not from anything stored. If two
                    // regions share an identifier, only the later one remains.
                    regionForIdentifier.put(region.getIdentifier(), region);
                }
            }
        }

        return regionForIdentifier;
    }

    public void storeBeaconRegionCacheNextAttemptAt(Context context, Date date) {

        if (null == context) {
            return;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 stands for no date, and loadBeaconRegionCacheNextAttemptAt turns it back into null.
        long dateLong = 0;

        if (null != date) {
            dateLong = date.getTime();
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT, dateLong);
        editor.commit();
    }

    public void storeBeaconRegionForRegionIdentifier(Context context, Map regionForIdentifier) {

        if ((null == context)) {
            return;
        }

        try {
            // Only the map values are written; the keys are dropped and rebuilt from region
            // identifiers on load. The Gson output is parsed by JSONArray and written out again. A
            // JSONException is logged and leaves the previously stored value in place.
            JSONArray jsonArray = new JSONArray(GsonHolder.getGson().toJson(new ArrayList(regionForIdentifier.values()), List.class));

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(BC_PREF_BEACON_REGION_FOR_IDENTIFIER, jsonArray.toString());
            editor.commit();

        } catch (JSONException ex) {
            BCLog.Log.e(TAG, ex.toString());
        }
    }


}
