/*
 * Fetches a paginated REST resource one page at a time on a background executor. Each page's
 * parsed items are merged into a list for their type, and beacon, site and beacon-region results
 * are pushed into the SDK's caches. loadPage builds a URL template and passes it, with the shared
 * pagination object and the listener made in initialize, to a PaginatorTask. The listener's
 * onJsonResponse replaces the pagination, parses the page and, while fetchAll is set and pages
 * remain, asks for the next page; otherwise it hands the merged lists to the callback in a Bundle.
 * Failures pass through onOperationFailed, which records an error result for several cache
 * operation types before notifying the callback.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Paginator is used in paginated Resources to access all pages simply by
 * calling {@link #loadNextPage} until {@link #hasMorePages} returns false. The
 * paginator also keeps track of the currently fetched pages and merges the
 * results.
 */
class Paginator {

	/**
	 * Receives the final merged Bundle on success and every failure, including synthesized ones.
	 */
	OperationCallback callback;
    /**
     * When non-null, a response reporting more than four pages is handed to this callback instead
     * of being parsed here.
     */
    LongOperationCallback longOperationCallback;
    private String resourcePath;
    private Map parameters;
    private PaginatorTask task;
    private PaginationListener listener;
    /**
     * The operation's type and caching predicates choose which JSON array is parsed, which Bundle
     * key is used and which cache receives the items.
     */
    BCOperation operation;
    /**
     * Replaced by the server's pagination object on every response; its page and pageCount drive
     * hasMorePages and loadNextPage.
     */
    BCPagination pagination;
    boolean loading;
    /**
     * Set by startFetchAll and cleared after the final delivery; while set, a response with pages
     * remaining requests the next page instead of delivering.
     */
    boolean fetchAll;
    /**
     * These lists collect items across every page of a run, and only the one matching the
     * operation type is filled. They are synchronized wrappers because the listener appends to
     * them on the task's background thread.
     */
    List beacons;
    List sites;
    List categories;
    List beaconRegions;
    List teams;
    List apps;
    List teammates;
    List alerts;

    public Paginator(BCOperation operation, String resourcePath, Map parameters, OperationCallback callback, LongOperationCallback longCallback) {
        this.operation = operation;
        this.resourcePath = resourcePath;
        this.parameters = parameters;
        this.callback = callback;
        this.longOperationCallback = longCallback;

        this.initialize();
    }

    /**
     * Leaves operation, parameters and both callbacks unset, so the URL is built from resourcePath
     * alone.
     */
    public Paginator(String resourcePath) {
        this.resourcePath = resourcePath;

        this.initialize();
    }

    /**
     * Starts a background fetch of pageNumber unless one is already running. The loading flag is
     * set here and cleared when the page responds, fails or is cancelled, so a call made before
     * then is ignored without notice.
     */
    private void loadPage(int pageNumber) {
        if (!StringUtils.isBlank(resourcePath)) {
            if (!loading) {
                task = new PaginatorTask();
                // The task shares this pagination object, so the perPage it sends is whatever the
                // latest response, or a setPerPage call, left there.
                task.setPagination(this.pagination);
                // The template is rebuilt on each call, so the current contents of the parameters
                // map are used.
                task.setUrlTemplate(buildUrl());
                task.setListener(listener);

                loading = true;
                // The page number is the task's single argument; the SDK's own executor runs it
                // instead of AsyncTask's default one.
                task.executeOnExecutor(BCOperationExecutor.executor, pageNumber);
            }
        } else {
            BCLog.Log.d("BCPaginator", "Need to set resourcePath.");
        }
    }

    private void initialize() {
        // Until the first response arrives, getPage and hasMorePages read this object's default
        // values.
        this.pagination = new BCPagination();
        loading = false;
        fetchAll = false;

        this.beacons = Collections.synchronizedList(new ArrayList<BCBeacon>());
        this.sites = Collections.synchronizedList(new ArrayList<BCSite>());
        this.categories = Collections.synchronizedList(new ArrayList<BCCategory>());
        this.beaconRegions = Collections.synchronizedList(new ArrayList<BCBeaconRegion>());
        this.teams = Collections.synchronizedList(new ArrayList<BCTeam>());
        this.apps = Collections.synchronizedList(new ArrayList<BCApp>());
        this.teammates = Collections.synchronizedList(new ArrayList<BCTeammate>());
        this.alerts = Collections.synchronizedList(new ArrayList<BCAlert>());

        // The task calls all three listener methods directly from fetchPage, so they run on the
        // background thread.
        listener = new PaginationListener() {

            // Called once for each parsed page with only that page's items, and once more at the
            // end with the merged list. Beacons, sites and regions therefore reach their caches
            // per page and again as a full set; other types match no branch here.
            protected void onOperationSucceeded(Bundle result) {
                BCLog.Log.d("BCPaginator", "OPERATION SUCCEEDED for %s", operation.getType());
                // onJsonResponse has already swapped in this response's pagination, so this reads
                // the current page; for example, page 3 with pageCount 3 gives lastPage true.
                boolean lastPage = !hasMorePages();
                if (operation.isCachingBeacons()) {
                    List<BCBeaconInternal> beacons = result.getParcelableArrayList("ValteNorSDK_BEACONS");

                    if (beacons != null) {
                        String siteId = null;
                        // A site label is attached only on the last page of an in-site cache
                        // operation.
                        if (lastPage && operation.isCachingBeaconsInSite()) {
                            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                                    || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                                siteId = ((PaginatedRequestOperation)operation).getSiteId();
                            } else  if (beacons.size() > 1) {
                                siteId = beacons.get(0).getSiteID();
                            }
                        }

                        BeaconManagerInternal publisher = ServiceLocator.getInstance().getHandler();

                        BeaconUpdateRecord event = new BeaconUpdateRecord();
                        // 200 marks success in the same field that the failure path fills with the
                        // error status.
                        event.setVersion(200);
                        event.setItems(beacons);
                        if (siteId != null)
                            event.setLabel(siteId);
                        if (operation.isCachingAllForApp())
                            event.setEnabled(lastPage);
                        if (operation instanceof PaginatedRequestOperation) {
                            PaginatedRequestOperation pagedOperation = (PaginatedRequestOperation)operation;
                            event.setUpdateDate(pagedOperation.getModifiedAfter());
                        }
                        if (operation.isCachingNearbyBeacon()) {
                            event.setFlagged(true);
                        }

                        publisher.onBeaconUpdates(event);
                    }
                } else if (operation.isCachingSites()) {
                    List<BCSite> sites = result.getParcelableArrayList("ValteNorSDK_SITES");
                    if (sites != null) {
                        SiteManager manager = ServiceLocator.getInstance().getRequestManager();

                        BCSiteSyncResult syncResult = new BCSiteSyncResult();
                        syncResult.setHttpStatusCode(200);
                        syncResult.setSites(sites);

                        // Only the all-sites-for-app type gets the last-page flag and the
                        // modifiedAfter value; the cast relies on that type being a
                        // PaginatedRequestOperation.
                        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                            syncResult.setIsIncludeLatestForApp(lastPage);
                            PaginatedRequestOperation pagedOperation = (PaginatedRequestOperation)operation;
                            syncResult.setModifiedAfter(pagedOperation.getModifiedAfter());
                        }

                        manager.cacheSitesFromSyncResult(syncResult);

                        // After nearby sites are cached, the operation's location is stored as the
                        // last location.
                        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                            SiteLocationUpdater.setLastLocation(((PaginatedRequestOperation)operation).getLocation());
                        }
                    }
                } else if (operation.isCachingBeaconRegions()) {
                    List<BCBeaconRegion> beaconRegions = result.getParcelableArrayList("ValteNorSDK_BEACON_REGIONS");
                    if (beaconRegions != null) {
                        BeaconRegionSyncResult syncResult = new BeaconRegionSyncResult();
                        syncResult.setHttpStatusCode(200);
                        syncResult.setItems(beaconRegions);
                        ServiceLocator.getInstance().getBeaconRegionManager().onRegionSyncResult(syncResult);
                    }
                }
            }

            @Override
            public void onOperationFailed(BCError error) {
                // Clearing loading lets a later loadPage start. Only statuses 400, 401, 403, 404
                // and 500 or above record a cache result; other codes, such as 0 or -1 from
                // PaginatorTask, go straight to the callback.
                BCLog.Log.d("BCPaginator", "OPERATION FAILED for %s", operation.getType());
                loading = false;
                if (error != null) {
                    if (error.getStatusCode() == 400
                            || error.getStatusCode() == 401
                            || error.getStatusCode() == 404
                            || error.getStatusCode() == 403
                            || error.getStatusCode() >= 500) {
                        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                                || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
                                || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID
                                || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER
                                || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS
                                || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                                || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID
                                ) {
                            // Publishes an empty beacon update whose version holds the error
                            // status. For example, a 404 on an iBeacon-key lookup gives version
                            // 404, no items and that key as identifier.
                            BeaconUpdateRecord event = new BeaconUpdateRecord();
                            event.setVersion(error.getStatusCode());
                            event.setItems(new ArrayList<BCBeacon>());
                            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                                event.setIdentifier(((PaginatedRequestOperation)operation).getIbeaconKey());
                                event.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.IBEACON_KEY);
                            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                                event.setIdentifier(((PaginatedRequestOperation)operation).getBluetoothAddress());
                                event.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS);
                            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                                event.setIdentifier(((PaginatedRequestOperation)operation).getEddystoneUid());
                                event.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.EDDYSTONE_UID);
                            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER) {
                                event.setIdentifier(((PaginatedRequestOperation)operation).getSerialNumber());
                                event.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.SERIAL_NUMBER);
                            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                                // This operation type is a CacheRequestOperation, and its path is used as
                                // the Bluetooth address.
                                String address = ((CacheRequestOperation) operation).getPath();
                                event.setIdentifier(address);
                                event.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS);
                            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                                    || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                                // In-site failures are tagged with the site ID instead of a beacon
                                // identifier.
                                event.setLabel(((PaginatedRequestOperation)operation).getSiteId());
                            }
                            ServiceLocator.getInstance().getHandler().onBeaconUpdates(event);

                        } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {

                            // A failed single-site fetch is recorded with its status code and site
                            // ID, so the site manager sees the failure.
                            BCSiteSyncResult syncResult = new BCSiteSyncResult();
                            syncResult.setHttpStatusCode(error.getStatusCode());
                            syncResult.setSiteID(((PaginatedRequestOperation)operation).getSiteId());
                            ServiceLocator.getInstance().getRequestManager().cacheSitesFromSyncResult(syncResult);
                        }

                        BCLog.Log.d("BCPaginator", String.format("opeation fail: code %d, op-type: %s", error.getStatusCode(), operation.getType()));

                    }
                }

                // The callback is told of every failure, whether or not a cache result was
                // recorded above.
                callback.onOperationFailed(operation, error);
            }

            @Override
            public void onJsonResponse(String jsonString) {
                BCLog.Log.d("BCPaginator", "OPERATION SUCCEEDED for %s", operation.getType());
                // loading is cleared before parsing so the loadNextPage call further down is not
                // ignored.
                loading = false;

                // The body must be a JSON object holding a "pagination" object. Any exception
                // thrown while parsing or processing is caught in PaginatorTask.fetchPage and
                // reported through onOperationFailed.
                JsonObject item = new JsonParser().parse(jsonString).getAsJsonObject();
                JsonElement paginationJson = item.getAsJsonObject("pagination");

                pagination = GsonHolder.getGson().fromJson(paginationJson.getAsJsonObject(), BCPagination.class);

                // A response with pageCount 5 on an unpaused operation is handed off; pageCount 4
                // is processed here. The handoff returns before any items are parsed, so this page
                // is neither merged nor cached and the callback gets no success.
                if (!operation.getPaused() && getPagination().getPageCount() > 4) {
                    if (longOperationCallback != null) {

                        BCLog.Log.d("BCPaginator", "detected long operation for %s", operation.getType());
                        if (operation instanceof PaginatedRequestOperation) {
                            Paginator paginator = ((PaginatedRequestOperation)operation).getWorker();
                            if (paginator != null) {
                                // The worker of the handed-off operation gets 100 items per page
                                // for its later requests.
                                paginator.getPagination().setPerPage(100);
                            }
                        }
                        longOperationCallback.onLongOperation(operation);
                        return;
                    }
                }

                if (operation.isCachingBeacons()) {
                    JsonElement beaconsJson = item.getAsJsonArray("beacons");
                    List<BCBeaconInternal> pageBeacons = Arrays.asList(GsonHolder.getGson().fromJson(beaconsJson.getAsJsonArray(), BCBeaconInternal[].class));
                    // A nearby-beacon lookup that returns an empty page is reported as a 403
                    // failure, so the empty-update path above records it.
                    if (operation.isCachingNearbyBeacon() && (pageBeacons == null || pageBeacons.size() <= 0)) {
                        BCLog.Log.d("BCPaginator", "result code 200, but object count <=0");
                        BCError error = new BCError(403, "result code 200, but object count <=0");
                        onOperationFailed(error);
                        return;
                    }
                    for(BCBeaconInternal beacon: pageBeacons ) {
                        // Each beacon is synced from its API form before it is merged and cached.
                        beacon.syncBeaconFromApi();
                    }
                    // This page is merged into the run's list first and then sent alone to the
                    // caches.
                    beacons.addAll(pageBeacons);

                    Bundle pageResult = new Bundle();
                    pageResult.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList<Parcelable> (pageBeacons));
                    onOperationSucceeded(pageResult);

                } else if (operation.isCachingSites()) {
                    JsonElement sitesJson = item.getAsJsonArray("sites");
                    List<BCSiteInternal> sitesList = Arrays.asList(GsonHolder.getGson().fromJson(sitesJson.getAsJsonArray(), BCSiteInternal[].class));
                    for(BCSiteInternal site: sitesList ) {
                        // Every site on the page is stamped with the current time and marked as
                        // synced.
                        site.setSyncedAt(new Date());
                        site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                    }

                    sites.addAll(sitesList);

                    Bundle pageResult = new Bundle();
                    pageResult.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList<Parcelable> (sitesList));
                    onOperationSucceeded(pageResult);

                } else {

                    // Categories, teams, apps, teammates and alerts are only merged, not cached;
                    // the final Bundle delivers them.
                    List list;
                    if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                        JsonElement categoriesJson = item.getAsJsonArray("categories");
                        list = Arrays.asList(GsonHolder.getGson().fromJson(categoriesJson.getAsJsonArray(), BCCategory[].class));
                        categories.addAll(list);
                    } else if (operation.isCachingBeaconRegions()) {

                        JsonElement beaconRegionsJson = item.getAsJsonArray("beaconRegions");
                        List<BCBeaconRegion> beaconRegionsList = Arrays.asList(GsonHolder.getGson().fromJson(beaconRegionsJson.getAsJsonArray(), BCBeaconRegion[].class));
                        beaconRegions.addAll(beaconRegionsList);
                        for(BCBeaconRegion region: beaconRegionsList) {
                               // The UUID strings are upper-cased on the same objects already
                               // added to beaconRegions, so the merged list holds the changed
                               // values.
                               region.setProximityUUIDStringUpperCase();
                               region.setKeepAliveProximityUUIDStringUpperCase();
                        }

                        Bundle pageResult = new Bundle();
                        pageResult.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", new ArrayList<Parcelable> (beaconRegionsList));
                        onOperationSucceeded(pageResult);

                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                        JsonElement teamsJson = item.getAsJsonArray("teams");
                        list = Arrays.asList(GsonHolder.getGson().fromJson(teamsJson.getAsJsonArray(), BCTeam[].class));
                        teams.addAll(list);

                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                        JsonElement appsJson = item.getAsJsonArray("apps");
                        list = Arrays.asList(GsonHolder.getGson().fromJson(appsJson.getAsJsonArray(), BCAppInternal[].class));
                        apps.addAll(list);

                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                        JsonElement teammatesJson = item.getAsJsonArray("teammates");
                        list = Arrays.asList(GsonHolder.getGson().fromJson(teammatesJson.getAsJsonArray(), BCTeammate[].class));
                        teammates.addAll(list);

                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                        JsonElement alertsJson = item.getAsJsonArray("alerts");
                        list = Arrays.asList(GsonHolder.getGson().fromJson(alertsJson.getAsJsonArray(), BCAlert[].class));
                        alerts.addAll(list);
                    }

                }

                // fetch all pages automatically
                if (fetchAll && hasMorePages()) {
                    // The next page is the just-parsed page plus one; intermediate pages produce
                    // no callback.
                    loadNextPage();
                } else {
                    // Reached when fetchAll is off or no pages remain. The Bundle holds everything
                    // merged since initialize; for example, three pages of 50 beacons give 150.
                    Bundle pageResult = new Bundle();
                    if (operation.isCachingBeacons()) {
                        pageResult.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList<Parcelable>(beacons));
                    } else if (operation.isCachingSites()) {
                        pageResult.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList<Parcelable>(sites));
                    } else if (operation.isCachingBeaconRegions()) {
                        ArrayList<BCBeaconRegion> list = new ArrayList<BCBeaconRegion>(beaconRegions);
                        pageResult.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", list);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                        ArrayList<BCCategory> list = new ArrayList<BCCategory>(categories);
                        pageResult.putParcelableArrayList("ValteNorSDK_CATEGORIES", list);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                        ArrayList<BCTeam> list = new ArrayList<BCTeam>(teams);
                        pageResult.putParcelableArrayList("ValteNorSDK_TEAMS", list);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                        ArrayList<BCApp> list = new ArrayList<BCApp>(apps);
                        pageResult.putParcelableArrayList("ValteNorSDK_APPS", list);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                        ArrayList<BCTeammate> list = new ArrayList<BCTeammate>(teammates);
                        pageResult.putParcelableArrayList("ValteNorSDK_TEAMMATES", list);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                        ArrayList<BCAlert> list = new ArrayList<BCAlert>(alerts);
                        pageResult.putParcelableArrayList("ValteNorSDK_ALERTS", list);
                    }

                    // Beacons, sites and regions are cached once more as the merged set before the
                    // callback sees the Bundle.
                    onOperationSucceeded(pageResult);

                    callback.onOperationSucceeded(operation, pageResult);
                    // Once fetchAll is cleared, a later loadNextPage fetches a single page and
                    // then delivers.
                    fetchAll = false;
                }
            }
        };
    }


    /**
     * Load the next page according to {@link BCPagination}. If fetchAll was called before, the
     * paginator will automatically fetch the next page.
     */
    final void loadNextPage() {
        // Reads the page from the last response, so after page 2 this requests page 3.
        loadPage(getPage() + 1);
    }

    /**
     * For resourcePath "beacons" and parameters {siteId: "s1"}, this gives
     * "beacons?page=:currentPage&perPage=:perPage&siteId=s1". PaginatorTask fills in the
     * placeholders, and parameters follow the map's iteration order. Each value is cast to String,
     * so a value of another type throws ClassCastException, which this catch does not handle.
     */
    private String buildUrl() {
        String urlString = this.resourcePath + "?page=:currentPage&perPage=:perPage";
        if (this.parameters != null) {
            Set<String> keys = this.parameters.keySet();
            for (String key : keys) {
                try {
                    urlString = urlString + "&" + new String(key.getBytes(), "UTF-8") + "="
                            + new String(((String) this.parameters.get(key)).getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // The JVM always supports UTF-8, so this branch does not run in practice; if
                    // it did, that key would be left out of the URL.
                    BCLog.Log.e("BCPaginator", e.toString());
                }
            }
        }

        return urlString;
    }

    /**
     * @return the current retrieved pagination as {@link BCPagination}
     */
    public BCPagination getPagination() {
        return pagination;
    }

    /**
     * Calling this method will fetch all pages as long as there are more pages
     * to fetch.
     */
    public void startFetchAll() {
        // fetchAll is set before loadPage, so if a load is already running, page 1 is skipped but
        // the flag stays set.
        this.fetchAll = true;

        loadPage(1);
    }

    /**
     * Cancel current request
     */
    public synchronized void cancel() {
        // Interrupts the running task and clears the loading flag.
        if (task != null) {
            task.cancel(true);
        }
        loading = false;
    }

    /**
     * @return the number of current page
     */
    public int getPage() {
        // Returns the page number from the latest server pagination, or BCPagination's default
        // before any response.
        return pagination.getPage();
    }

    /**
     * @return true if pagination has more pages to fetch
     */
    public boolean hasMorePages() {
        // For page 2 of 3 this returns true, and for page 3 of 3 it returns false. A pageCount of
        // 0 always gives false.
        return pagination.getPage() < pagination.getPageCount();
    }
}
