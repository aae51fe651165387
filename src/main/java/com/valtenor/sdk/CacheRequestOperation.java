/*
 * Runs one GET request for an operation type and turns the JSON reply into a Bundle for the
 * caller. execute(OperationCallback) stores the callback and builds the URL from the endpoint plus
 * any params with buildUrl. It then runs a GetRequestTask on the shared executor, and the task
 * calls back into listener. listener parses the reply according to getType() and calls
 * onOperationSucceeded, or on an error may update cached beacon or site state before calling
 * onOperationFailed. The other execute overload skips the typed parsing and hands the parsed JSON
 * to a CacheRequestOperationCallback. Type, endpoint and params must be set before execute,
 * because buildUrl reads them when the task is created.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
* \cond Private
*/
class CacheRequestOperation extends BCOperation {
    /**
     * Site id set by forSiteId; on an error it is read again to find the cached site whose sync
     * time is updated.
     */
    private String siteId;
    /**
     * Query parameters appended by buildUrl; it is a raw Map whose keys and values are cast to
     * String there.
     */
    private Map params;
    private String path;
    /**
     * Task of the latest execute call; each execute replaces it, and cancel acts only on the one
     * stored here.
     */
    protected GetRequestTask task;
    /**
     * Set by execute(OperationCallback) and used by listener to report success or failure.
     */
    protected OperationCallback callback;

    /**
     * Shared listener for execute(OperationCallback); GetRequestTask calls it from fetch inside
     * doInBackground, so it runs on the task's background thread, not the main thread.
     */
    private ResponseListener listener = new ResponseListener() {
        @Override
        public void onSuccess(String jsonResult) {
            // Parse JSON
            JsonElement jse = new JsonParser().parse(jsonResult);
            // A reply that is not a JSON object throws here; nothing in this method catches it, so
            // it reaches the try in GetRequestTask.fetch, which turns it into a call to onError
            // with the current status code.
            JsonObject obj = jse.getAsJsonObject();

            // The operation type goes in under a fixed key in every case, so the receiver can tell
            // which branch below filled the rest of the Bundle.
            Bundle b = new Bundle();
            b.putSerializable("ValteNorSDK_OPERATION_TYPE",
                    getType());

            // One branch is chosen by getType(); each reads one named member of the reply and
            // stores it under its own key, and the first three beacon types share the same parsing
            // and syncBeaconFromApi step.
            if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                // If the reply has no beacon member, fromJson returns null and the next line
                // throws a NullPointerException, which fetch reports through onError.
                BCBeaconInternal beacon = GsonHolder.getGson().fromJson(obj.get("beacon"), BCBeaconInternal.class);
                beacon.syncBeaconFromApi();
                b.putParcelable("ValteNorSDK_BEACON", beacon);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON) {
                BCBeaconInternal beacon = GsonHolder.getGson().fromJson(obj.get("beacon"), BCBeaconInternal.class);
                beacon.syncBeaconFromApi();
                b.putParcelable("ValteNorSDK_BEACON", beacon);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID) {
                BCBeaconInternal beacon = GsonHolder.getGson().fromJson(obj.get("beacon"), BCBeaconInternal.class);
                beacon.syncBeaconFromApi();
                b.putParcelable("ValteNorSDK_BEACON", beacon);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                BCSiteInternal site = GsonHolder.getGson().fromJson(obj.get("site"), BCSiteInternal.class);
                // The site is stamped as synced at the moment the reply is parsed, not at the
                // moment the request was sent.
                site.setSyncedAt(new Date());
                site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                b.putParcelable("ValteNorSDK_SITE", site);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS) {
                BCPerson person = GsonHolder.getGson().fromJson(obj.get("user"), BCPerson.class);
                b.putParcelable("ValteNorSDK_PERSON", person);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN) {
                BCAppInternal app = GsonHolder.getGson().fromJson(obj.get("app"), BCAppInternal.class);
                b.putParcelable("ValteNorSDK_APP", app);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES) {
                // getAsJsonArray returns null for a missing member, so the next line then throws;
                // a member that is present but not an array throws ClassCastException here.
                JsonElement constantsArray = obj.getAsJsonArray("platformTypes");
                BCPlatformType[] values = GsonHolder.getGson().fromJson(constantsArray.getAsJsonArray(), BCPlatformType[].class);
                // List types are stored as an ArrayList copy with putParcelableArrayList, while
                // the _FOR_BEACON types below store the plain array with putParcelableArray under
                // the same key name, so a receiver must read the form that matches the type.
                b.putParcelableArrayList("ValteNorSDK_PLATFORM_TYPES", new ArrayList<>(Arrays.asList(values)));
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES) {
                JsonElement constantsArray = obj.getAsJsonArray("siteAccessTypes");
                BCSiteAccessType[] values = GsonHolder.getGson().fromJson(constantsArray.getAsJsonArray(), BCSiteAccessType[].class);
                b.putParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES", new ArrayList<>(Arrays.asList(values)));
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES) {
                JsonElement constantsArray = obj.getAsJsonArray("beaconModes");
                BCBeaconMode[] values = GsonHolder.getGson().fromJson(constantsArray.getAsJsonArray(), BCBeaconMode[].class);
                b.putParcelableArrayList("ValteNorSDK_BEACON_MODES", new ArrayList<>(Arrays.asList(values)));
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES) {
                JsonElement constantsArray = obj.getAsJsonArray("beaconLoudnesses");
                BCBeaconLoudness[] values = GsonHolder.getGson().fromJson(constantsArray.getAsJsonArray(), BCBeaconLoudness[].class);
                b.putParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES", new ArrayList<>(Arrays.asList(values)));
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON) {
                JsonElement constantsArray = obj.getAsJsonArray("beaconLoudnesses");
                BCBeaconLoudness[] values = GsonHolder.getGson().fromJson(constantsArray.getAsJsonArray(), BCBeaconLoudness[].class);
                // Same key as the beacon loudnesses list branch above, but stored as an array
                // rather than an ArrayList.
                b.putParcelableArray("ValteNorSDK_BEACON_LOUDNESSES", values);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON) {
                JsonElement constantsArray = obj.getAsJsonArray("beaconModes");
                BCBeaconMode[] values = GsonHolder.getGson().fromJson(constantsArray.getAsJsonArray(), BCBeaconMode[].class);
                b.putParcelableArray("ValteNorSDK_BEACON_MODES", values);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS) {
                JsonElement constantsArray = obj.getAsJsonArray("targetSpeeds");
                BCTargetSpeed[] values = GsonHolder.getGson().fromJson(constantsArray.getAsJsonArray(), BCTargetSpeed[].class);
                b.putParcelableArrayList("ValteNorSDK_TARGET_SPEEDS", new ArrayList<>(Arrays.asList(values)));
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON) {
                JsonElement constantsArray = obj.getAsJsonArray("targetSpeeds");
                BCTargetSpeed[] values = GsonHolder.getGson().fromJson(constantsArray.getAsJsonArray(), BCTargetSpeed[].class);
                b.putParcelableArray("ValteNorSDK_TARGET_SPEEDS", values);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM) {
                JsonElement constantsArray = obj.getAsJsonArray("beaconRegions");
                BCBeaconRegion[] values = GsonHolder.getGson().fromJson(constantsArray.getAsJsonArray(), BCBeaconRegion[].class);
                // Each region's proximity and keep-alive proximity UUID strings are converted to
                // upper case before the array is stored.
                for (BCBeaconRegion region : values) {
                    region.setProximityUUIDStringUpperCase();
                    region.setKeepAliveProximityUUIDStringUpperCase();
                }
                b.putParcelableArray("ValteNorSDK_BEACON_REGIONS", values);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS_IN_STARTER_PACK_WITH_CLAIM_CODE) {
                BCPack pack = GsonHolder.getGson().fromJson(obj.get("starterPack"), BCPack.class);
                b.putParcelable("ValteNorSDK_PACK", pack);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {
                // The only branch that stores a plain String; a missing appToken member makes get
                // return null, and getAsString then throws.
                b.putString("ValteNorSDK_APP_TOKEN", obj.get("appToken").getAsString());
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {
                BCBeaconInsights insights = GsonHolder.getGson().fromJson(obj.get("beaconInsights"), BCBeaconInsights.class);
                b.putParcelable("ValteNorSDK_BEACON_INSIGHTS", insights);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {
                BCTeamInsights insights = GsonHolder.getGson().fromJson(obj.get("teamInsights"), BCTeamInsights.class);
                b.putParcelable("ValteNorSDK_TEAM_INSIGHTS", insights);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {
                BCSiteInsights insights = GsonHolder.getGson().fromJson(obj.get("siteInsights"), BCSiteInsights.class);
                b.putParcelable("ValteNorSDK_SITE_INSIGHTS", insights);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {
                BCCategoryInsights insights = GsonHolder.getGson().fromJson(obj.get("categoryInsights"), BCCategoryInsights.class);
                b.putParcelable("ValteNorSDK_CATEGORY_INSIGHTS", insights);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {
                BCAppInsights insights = GsonHolder.getGson().fromJson(obj.get("appInsights"), BCAppInsights.class);
                b.putParcelable("ValteNorSDK_APP_INSIGHTS", insights);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
                JsonElement constantsArray = obj.getAsJsonArray("teamInvites");
                BCTeamInvite[] values = GsonHolder.getGson().fromJson(constantsArray.getAsJsonArray(), BCTeamInvite[].class);
                b.putParcelableArrayList("ValteNorSDK_TEAM_INVITES", new ArrayList<>(Arrays.asList(values)));
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER) {
                JsonElement constantsArray = obj.getAsJsonArray("events");
                BCEvent[] values = GsonHolder.getGson().fromJson(constantsArray.getAsJsonArray(), BCEvent[].class);
                // Only the first event is kept; an empty events array leaves the event key out of
                // the Bundle, while the success callback still runs.
                List<BCEvent> array = Arrays.asList(values);
                if (array.size() > 0) {
                    b.putParcelable("ValteNorSDK_EVENT", array.get(0));
                }
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION) {
                BCBeaconVersion beaconVersion = GsonHolder.getGson().fromJson(obj.get("version"), BCBeaconVersion.class);
                // A missing version member gives null, which skips the upper-casing and is still
                // put into the Bundle; this key has no ValteNorSDK_ prefix.
                if (beaconVersion != null)
                    beaconVersion.setProximityUUIDUpperCase();
                b.putParcelable("EXTRA_BEACON_VERSION", beaconVersion);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION) {
                BCBeaconVersion beaconVersion = GsonHolder.getGson().fromJson(obj.get("version"), BCBeaconVersion.class);
                if (beaconVersion != null)
                    beaconVersion.setProximityUUIDUpperCase();
                b.putParcelable("EXTRA_BEACON_VERSION", beaconVersion);
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_MILK) {
                // The milk string is turned into bytes with the platform default charset and is
                // not Base64 decoded, unlike the settings case below.
                b.putByteArray("ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY", GsonHolder.getGson().fromJson(obj.get("milk"), String.class).getBytes());
            } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS) {
                String settingString = GsonHolder.getGson().fromJson(obj.get("settings"), String.class);
                // The settings string is Base64 decoded with NO_WRAP, so the stored bytes are the
                // decoded payload; invalid Base64 throws IllegalArgumentException, which fetch
                // reports through onError.
                b.putByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY", Base64.decode(settingString, Base64.NO_WRAP));
            } else {
                // Types with no branch of their own get the raw reply text, after only the object
                // check above.
                b.putString("ValteNorSDK_JSON_DATA",
                        jsonResult);
            }

            // Callback operation.
            callback.onOperationSucceeded(CacheRequestOperation.this, b);
        }

        @Override
        public void onError(BCError error) {

            // Only statuses 400, 401, 403 and 404 and any status of 500 or above touch cached
            // state; other errors, including the 0 and -1 codes that GetRequestTask uses for local
            // failures, go straight to onOperationFailed.
            if ((error.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) ||
                    (error.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) ||
                    (error.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) ||
                    (error.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) ||
                    (error.getStatusCode() >= 500)) {

                if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                    // mark the beacon with this address as unauthorized
                    BCBeaconApi beacon = ServiceLocator.getInstance().getHandler().findBeaconByBluetoothAddress(getPath());
                    // The beacon is looked up by the value of getPath() as a Bluetooth address; if
                    // no beacon is found, nothing changes before the failure is reported.
                    if (beacon != null) {
                        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                    }
                } else if (getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                    BCSiteInternal site = ServiceLocator.getInstance().getRequestManager().getCachedSite(getSiteId());
                    if (site != null) {
                        // On failure the cached site's syncedAt is still set to now, while its
                        // sync status is left unchanged.
                        site.setSyncedAt(new Date());

                        BCLog.Log.d("BCGetObjectsRequestOperation", "site %s sync fails with code %d",
                                site.getSiteID(), error.getStatusCode());
                    }
                }
            }
            // Failure is reported for every error, after any cache update above.
            callback.onOperationFailed(CacheRequestOperation.this, error);
        }
    };

    /**
     * Builds a site operation whose endpoint is "sites/" plus the id. A null id throws a checked
     * java.lang.Exception through sneakyThrow, even though this method declares no throws clause.
     */
    public static CacheRequestOperation forSiteId(String siteId) {
        if (siteId == null) {
            // rethrown unchecked, as this method declares no exceptions
            throw CacheRequestOperation.<RuntimeException>sneakyThrow(new Exception("Expected String is null"));
        }
        CacheRequestOperation request = new CacheRequestOperation();
        request.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
        request.setEndpoint("sites/" + siteId);
        request.setSiteId(siteId);
        BCLog.Log.d("BCGetObjectsRequestOperation", "GO for CachingSiteWithSiteID %s", request.getSiteId());
        return request;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @SuppressWarnings("NullableProblems")
    public void execute(OperationCallback callback) {
        BCLog.Log.d("BCGetObjectsRequestOperation", "Executing operation %s", getType());
        this.callback = callback;
        this.task = new GetRequestTask();
        task.setPath(buildUrl());
        task.setListener(listener);
        // Runs on BCOperationExecutor.executor rather than through AsyncTask.execute, so the
        // chosen executor decides whether operations run one at a time or in parallel.
        task.executeOnExecutor(BCOperationExecutor.executor);
    }

    /**
     * Hands the response object to onDidFind without the typed parsing above, then calls
     * onDidComplete with no error. A failed request reaches onDidComplete with its error.
     */
    public void execute(final CacheRequestOperationCallback findCallback) {
        BCLog.Log.d("BCGetObjectsRequestOperation", "Executing operation %s", getType());
        this.task = new GetRequestTask();
        task.setPath(buildUrl());
        // This overload uses its own listener, so callback is neither set nor used and
        // onOperationSucceeded is never called.
        task.setListener(new ResponseListener() {
            @Override
            public void onSuccess(String jsonResult) {
                // A parse error here, or an exception from onDidFind, is caught in fetch and
                // routed to onError below, so onDidComplete then receives an error instead of
                // null.
                findCallback.onDidFind(CacheRequestOperation.this, new JsonParser().parse(jsonResult));
                findCallback.onDidComplete(null);
            }

            @Override
            public void onError(BCError error) {
                findCallback.onDidComplete(error);
            }
        });
        task.executeOnExecutor(BCOperationExecutor.executor);
    }

    /**
     * Receives the response object of a request, then its end; the error is null after a success.
     */
    interface CacheRequestOperationCallback {
        void onDidFind(CacheRequestOperation operation, JsonElement responseObject);

        void onDidComplete(BCError error);
    }

    /**
     * Cancels the running task, like the other operations.
     */
    @Override
    public synchronized void cancel() {
        // task is null until execute has run; cancel(true) allows the AsyncTask thread to be
        // interrupted, and the state becomes cancelled whether or not a task was started.
        if (task != null) {
            task.cancel(true);
        }
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public String getPath() {
        return path;
    }

    protected String buildUrl() {
        // The result is relative to the base URL; GetRequestTask.fetch adds the base URL and a
        // slash in front of it.
        String finalUrl = getEndpoint();

        String paramString = "";

        if (params != null) { // does any objects have extra params
            for (Object key : params.keySet()) {
                try {
                    // The first pair starts with "?" and later pairs with "&", in the map's
                    // iteration order; for example, {a=1, b=x y} gives endpoint?a=1&b=x+y, because
                    // URLEncoder turns a space into "+".
                    paramString = paramString + (StringUtils.isBlank(paramString) ? "?" : "&");
                    // Keys and values must be Strings; any other type throws ClassCastException,
                    // which is not caught here. Keys and values are percent-encoded as UTF-8.
                    paramString = paramString + URLEncoder.encode((String) key, "UTF-8")
                            + "=" + URLEncoder.encode((String) params.get(key), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // If encoding fails, the separator already appended stays in paramString and
                    // that pair is left out.
                    BCLog.Log.e("BCGetObjectsRequestOperation", e.toString());
                }
            }
        }

        finalUrl = finalUrl + paramString;
        return finalUrl;
    }

}
/**
 * \endcond
 */
