/*
 * Holds a beacon's server-side identity and placement fields and sends REST requests about that
 * beacon, routing the responses of its requests through one shared operation callback. Each
 * request method stores the caller's BCBeaconCallback in mBeaconCallback. It then builds a cache,
 * PUT or POST operation with a type and an endpoint under beacons/{id}, teams/{teamID} or
 * beacontransfer, and executes it with mOperationCallback. That callback switches on the operation
 * type to unpack the result bundle and call the matching callback method. Field getters and
 * setters each lock on a per-field monitor. Team moves are optimistic: fields change locally
 * first, updateBeacon sends them, and a failure restores the old values.
 */
package com.valtenor.sdk;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/* package */class BCBeaconApi {

	private static final String TAG = "BCBeaconApi";

	/**
	 * Callback for responses from API requests
	 */
	protected transient BCBeaconCallback mBeaconCallback;

	/**
	 * These are the request inputs from the latest getBeaconInsightsForEndDate call, and the
	 * insights success branch copies each non-null one onto the returned insights. A second
	 * insights call can overwrite them before the first response arrives.
	 */
	Long mDuration;
	Date  mEndDate;
	BCInsights.BCInsightsPeriod  mPeriod;

	/**
	 * These are the beacon state fields, declared volatile so that a write on one thread is
	 * visible to reads on others; each one is paired with its own lock object below.
	 */
	protected volatile String id;
	protected volatile String siteID;
	protected volatile String siteName;
	protected volatile String teamID;
	protected volatile String bluetoothAddress;
	protected volatile String proximityUUID;
	protected volatile BCEddystone eddystone;
	protected volatile BCSite site;
	protected volatile BCBeacon.BCSyncStatus syncStatus;
	protected volatile Date syncedAt;
	protected volatile BCCategory[] categories;
	protected volatile BCCustomValue[] customValues;

	/**
	 * There is one monitor per field, so an accessor for one field does not contend with an
	 * accessor for another.
	 */
	private final Object mBeaconIDLock = new Object();
	private final Object mBluetoothAddressLock = new Object();
	private final Object mProximityUUIDStringLock = new Object();
	private final Object mEddystoneLock = new Object();
	private final Object TeamIDLock = new Object();
	private final Object mSiteIDLock = new Object();
	private final Object mSiteNameLock = new Object();
	private final Object mSiteLock = new Object();
	private final Object mCategoriesLock = new Object();
	private final Object mCustomValuesLock = new Object();
	private final Object mSyncedAtLock = new Object();
	private final Object mSyncStatusLock = new Object();

	/**
	 * Every request in this class completes through this shared handler. onOperationSucceeded
	 * tests the operation type against each known type in turn and passes the unpacked bundle
	 * value to mBeaconCallback. Because each request method replaces that field, the result goes
	 * to the callback stored most recently, not necessarily the one passed with the request that
	 * finished.
	 */
	protected OperationCallback mOperationCallback = new OperationCallback() {

		@Override
		public void onOperationSucceeded(BCOperation operation, Bundle result) {
			if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON) {
				// This is the updated beacon as returned by the server. When present, it is
				// wrapped in a one-item update record and handed to the manager from
				// ServiceLocator before the caller is told the update finished.
				BCBeaconInternal beacon = result.getParcelable("ValteNorSDK_BEACON");

				if (beacon != null) {
					BeaconManagerInternal handler = ServiceLocator.getInstance().getHandler();
					BeaconUpdateRecord beaconEvent = new BeaconUpdateRecord();
					beaconEvent.setVersion(200);
					beaconEvent.setItems(Arrays.asList(beacon));
					handler.onBeaconUpdates(beaconEvent);
				}

				// onDidUpdateBeacon fires even when the bundle held no beacon.
				if (mBeaconCallback != null) {
					mBeaconCallback.onDidUpdateBeacon();
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {
				// Insights come back without the query inputs, so the stored end date, period and
				// duration are set on them here. A stored value that is null leaves the parsed
				// field as it was.
				BCBeaconInsights beaconInsights = result.getParcelable("ValteNorSDK_BEACON_INSIGHTS");

				// set the request parameters to the insights object
				if (mEndDate != null) {
					beaconInsights.setEndDate(mEndDate);
				}
				if (mPeriod != null) {
					beaconInsights.setPeriod(mPeriod);
				}
				if (mDuration != null) {
					beaconInsights.setDuration(mDuration);
				}

				if (mBeaconCallback != null) {
					mBeaconCallback.onDidLoadBeaconInsights(beaconInsights);
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION) {
				BCBeaconVersion beaconVersion = result.getParcelable("EXTRA_BEACON_VERSION");

				if (mBeaconCallback != null) {
					mBeaconCallback.onDidGetBeaconVersion(beaconVersion);
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION) {
				// Both getLatestBeaconVersion and getLatestBeaconSettings use this operation type,
				// so responses to either land here under the same bundle key.
				BCBeaconVersion beaconVersion = result.getParcelable("EXTRA_BEACON_VERSION");

				if (mBeaconCallback != null) {
					mBeaconCallback.onDidGetLatestBeaconVersion(beaconVersion);
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION) {
				if (mBeaconCallback != null) {
					mBeaconCallback.onDidConfirmBeaconVersion();
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID) {
				BCBeaconInternal beacon = result.getParcelable("ValteNorSDK_BEACON");

				// With no beacon in the bundle, the branch returns before onDidRefreshBeacon, so
				// the caller receives no event.
				if (beacon == null) {
					return;
				}

				// copy API change property values to beacon instance
				((BCBeaconInternal) BCBeaconApi.this).copyApiPropertiesFromBeacon(beacon);

				// Unlike the update branch, this record is marked setEnabled(false). The copy
				// above casts this instance to BCBeaconInternal, so the refresh path needs the
				// object to be that subclass; otherwise a ClassCastException is thrown.
				BeaconManagerInternal handler = ServiceLocator.getInstance().getHandler();
				BeaconUpdateRecord beaconEvent = new BeaconUpdateRecord();
				beaconEvent.setVersion(200);
				beaconEvent.setItems(Arrays.asList(beacon));
				beaconEvent.setEnabled(false);
				handler.onBeaconUpdates(beaconEvent);

				if (mBeaconCallback != null) {
					mBeaconCallback.onDidRefreshBeacon();
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON) {
				// A move reports through onDidRefreshBeacon, the same event as a refresh, and
				// reads nothing from the bundle.
				if (mBeaconCallback != null) {
					mBeaconCallback.onDidRefreshBeacon();
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON) {
				BCBeaconInternal beacon = result.getParcelable("ValteNorSDK_BEACON");

				if (mBeaconCallback != null) {
					mBeaconCallback.onDidGetLatestBeacon(beacon);
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON) {
				// The cast needs the bundle to hold an array whose runtime type is BCBeaconMode[];
				// a plain Parcelable[] would throw ClassCastException. The same holds for the
				// loudness, target speed and region branches below.
				BCBeaconMode[] beaconModes = (BCBeaconMode[]) result.getParcelableArray("ValteNorSDK_BEACON_MODES");

				if (mBeaconCallback != null) {
					mBeaconCallback.onDidGetBeaconModes(beaconModes);
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON) {
				BCBeaconLoudness[] beaconLoudnesses = (BCBeaconLoudness[]) result.getParcelableArray("ValteNorSDK_BEACON_LOUDNESSES");

				if (mBeaconCallback != null) {
					mBeaconCallback.onDidGetBeaconLoudnesses(beaconLoudnesses);
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON) {
				BCTargetSpeed[] targetSpeeds = (BCTargetSpeed[]) result.getParcelableArray("ValteNorSDK_TARGET_SPEEDS");

				if (mBeaconCallback != null) {
					mBeaconCallback.onDidGetTargetSpeeds(targetSpeeds);
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM) {
				BCBeaconRegion[] beaconRegions = (BCBeaconRegion[]) result.getParcelableArray("ValteNorSDK_BEACON_REGIONS");

				if (mBeaconCallback != null) {
					mBeaconCallback.onDidGetBeaconRegions(beaconRegions);
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE) {
				BCFirmwareFile firmwareFile = result.getParcelable("ValteNorSDK_BEACON_FIRMWARE");
			}
		}

		@Override
		public void onOperationFailed(BCOperation operation, BCError error) {
			if (mBeaconCallback != null) {
				mBeaconCallback.onDidFailWithError(error);
			}
		}

		// Progress updates are dropped; no callback method receives them.
		@Override
		public void onOperationProgress(BCOperation operation, Bundle result) {

		}
	};

	public BCBeaconApi() {}

	/**
	 * Confirms a beacon version by sending the raw status bytes in the query instead of a version
	 * number. The PUT body is an empty JSON object, and success reaches onDidConfirmBeaconVersion.
	 */
	public void confirmBeaconUpdateWithStatusData(byte[] statusData, BCBeaconCallback beaconCallback) {
		mBeaconCallback = beaconCallback;
		// NO_WRAP keeps the Base64 text on one line, and Uri.encode then escapes its '+', '/' and
		// '=' for the query string. For example, bytes {0x01,0x02,0x03} encode to AQID, which
		// passes unchanged; the single byte 0xFB encodes to +w==, which becomes %2Bw%3D%3D.
		String statusDataBase64 = Base64.encodeToString(statusData, Base64.NO_WRAP);
		String endPoint = String.format(Locale.US, "beacons/%s/versions/confirm?status=%s", this.id, Uri.encode(statusDataBase64));

		PutObjectsRequestOperation putObjectsRequestOperation = new PutObjectsRequestOperation();
		putObjectsRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
		putObjectsRequestOperation.setEndpoint(endPoint);
		putObjectsRequestOperation.setRequestBody(new JSONObject());

		putObjectsRequestOperation.execute(this.mOperationCallback);
	}

	/**
	 * This is the same confirmation, addressed by version number in the path. A null version is
	 * concatenated as the text null.
	 */
	public void confirmBeaconVersion(Integer version, BCBeaconCallback beaconCallback) {
		mBeaconCallback = beaconCallback;

		PutObjectsRequestOperation putObjectsRequestOperation = new PutObjectsRequestOperation();
		putObjectsRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
		putObjectsRequestOperation.setEndpoint("beacons/" + this.id + "/versions/" + version + "/confirm"); // beacons/${id}/versions/{versionNumber}/confirm
		putObjectsRequestOperation.setRequestBody(new JSONObject());

		putObjectsRequestOperation.execute(this.mOperationCallback);
	}

	public String getBeaconID() {
		synchronized (mBeaconIDLock) {
			return this.id;
		}
	}

	/**
	 * The three inputs are stored before sending so the success branch can copy them onto the
	 * returned insights. The period goes out as the integer from BCInsights.getPeriodAsInt and the
	 * duration as decimal text, along with the time zone offset from TimeZoneOffsetUtil.
	 */
	public void getBeaconInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCBeaconCallback beaconCallback) {

		mBeaconCallback = beaconCallback;

		// record the request parameters to apply to the loaded insights
		this.mEndDate = endDate;
		this.mPeriod = period;
		this.mDuration = duration;

		CacheRequestOperation cacheRequestOperation = new CacheRequestOperation();
		cacheRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS);
		cacheRequestOperation.setEndpoint("beacons/" + this.id + "/insights");

		String endDateString = DateFormatter.format(endDate);
		String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
		String durationString = String.valueOf(duration);
		String timeZoneOffset = TimeZoneOffsetUtil.getOffset();

		Map<String, String> params = new HashMap<>();
		params.put("endDate", endDateString);
		params.put("period", periodString);
		params.put("duration", durationString);
		params.put("offset", timeZoneOffset);
		cacheRequestOperation.setParams(params);

		cacheRequestOperation.execute(mOperationCallback);
	}

	/**
	 * The optional params map becomes the query only when it is non-null; otherwise setParams is
	 * not called. The modes and target-speed requests below follow the same pattern.
	 */
	public void getBeaconLoudnessesFromApi(BCBeaconCallback beaconCallback, Map params) {
		mBeaconCallback = beaconCallback;

		CacheRequestOperation cacheRequestOperation = new CacheRequestOperation();
		cacheRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON);
		cacheRequestOperation.setEndpoint("beacons/" + this.id + "/beaconLoudnesses");

		if (params != null) {
			cacheRequestOperation.setParams(params);
		}

		cacheRequestOperation.execute(mOperationCallback);
	}

	public void getBeaconModesFromApi(BCBeaconCallback beaconCallback, Map params) {
		mBeaconCallback = beaconCallback;

		CacheRequestOperation cacheRequestOperation = new CacheRequestOperation();
		cacheRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON);
		cacheRequestOperation.setEndpoint("beacons/" + this.id + "/beaconModes");

		if (params != null) {
			cacheRequestOperation.setParams(params);
		}

		cacheRequestOperation.execute(mOperationCallback);
	}

	/**
	 * This request is addressed by team, not by beacon, so it reads teamID through its locked
	 * getter. A null team ID gives the path teams/null/beaconRegions.
	 */
	public void getBeaconRegionsInTeamFromApi(BCBeaconCallback beaconCallback) {
		mBeaconCallback = beaconCallback;

		CacheRequestOperation cacheRequestOperation = new CacheRequestOperation();
		cacheRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM);
		cacheRequestOperation.setEndpoint("teams/" + this.getTeamID() + "/beaconRegions");

		cacheRequestOperation.execute(mOperationCallback);
	}

	public void getBeaconTargetSpeedsFromApi(BCBeaconCallback beaconCallback, Map params) {
		mBeaconCallback = beaconCallback;

		CacheRequestOperation cacheRequestOperation = new CacheRequestOperation();
		cacheRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON);
		cacheRequestOperation.setEndpoint("beacons/" + this.id + "/targetspeeds");

		if (params != null) {
			cacheRequestOperation.setParams(params);
		}

		cacheRequestOperation.execute(mOperationCallback);
	}

	public void getBeaconVersion(Integer version, BCBeaconCallback beaconCallback) {
		mBeaconCallback = beaconCallback;

		CacheRequestOperation cacheRequestOperation = new CacheRequestOperation();
		cacheRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION);
		// beacons/{id}/versions/{number}
		cacheRequestOperation.setEndpoint("beacons/" + this.id + "/versions/" + version);

		cacheRequestOperation.execute(mOperationCallback);
	}

	/**
	 * Only builds a paginator on the versions endpoint; no request is sent and no callback is
	 * stored here.
	 */
	public BCBeaconVersionPaginator getBeaconVersionPaginator() {
		return new BCBeaconVersionPaginator("beacons/" + this.id + "/versions");
	}

	public String getBluetoothAddress() {
		synchronized (mBluetoothAddressLock) {
			return this.bluetoothAddress;
		}
	}

	public BCCategory[] getCategories() {
		synchronized (mCategoriesLock) {
			return this.categories;
		}
	}

	public BCCustomValue[] getCustomValues() {
		synchronized (mCustomValuesLock) {
			return this.customValues;
		}
	}

	public BCEddystone getEddystone() {
		synchronized (mEddystoneLock) {
			return this.eddystone;
		}
	}

	/**
	 * Fetches the beacon itself with version=latest. The success branch passes the parsed beacon
	 * to onDidGetLatestBeacon without changing this instance.
	 */
	public void getLatestBeacon(BCBeaconCallback beaconCallback) {
		mBeaconCallback = beaconCallback;

		CacheRequestOperation cacheRequestOperation = new CacheRequestOperation();
		cacheRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON);
		cacheRequestOperation.setEndpoint("beacons/" + this.id);

		Map<String, String> beaconParams = new HashMap<>();
		beaconParams.put("version", "latest");
		cacheRequestOperation.setParams(beaconParams);

		cacheRequestOperation.execute(mOperationCallback);
	}

	/**
	 * Reuses the latest-version operation type, so the settings response is read from
	 * EXTRA_BEACON_VERSION and delivered through onDidGetLatestBeaconVersion.
	 */
	public void getLatestBeaconSettings(BCBeaconCallback beaconCallback) {
		mBeaconCallback = beaconCallback;

		final CacheRequestOperation cacheRequestOperation = new CacheRequestOperation();
		cacheRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
		cacheRequestOperation.setEndpoint("beacons/" + this.id + "/versions/" + "latest" + "/settings");

		cacheRequestOperation.execute(mOperationCallback);
	}

	public void getLatestBeaconVersion(BCBeaconCallback beaconCallback) {
		mBeaconCallback = beaconCallback;

		CacheRequestOperation cacheRequestOperation = new CacheRequestOperation();
		cacheRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
		cacheRequestOperation.setEndpoint("beacons/" + this.id + "/versions/" + "latest");

		cacheRequestOperation.execute(mOperationCallback);
	}

	public String getProximityUUIDString() {
		synchronized (mProximityUUIDStringLock) {
			return this.proximityUUID;
		}
	}

	public BCSite getSite() {
		synchronized (mSiteLock) {
			return this.site;
		}
	}

	public String getSiteID() {
		synchronized (mSiteIDLock) {
			return this.siteID;
		}
	}

	public String getSiteName() {
		synchronized (mSiteNameLock) {
			return this.siteName;
		}
	}

	public BCBeacon.BCSyncStatus getSyncStatus() {
		synchronized (mSyncStatusLock) {
			return this.syncStatus;
		}
	}

	public Date getSyncedAt() {
		synchronized (mSyncedAtLock) {
			return this.syncedAt;
		}
	}

	public String getTeamID() {
		synchronized (TeamIDLock) {
			return this.teamID;
		}
	}

	/**
	 * Posts a transfer of this single beacon to beacontransfer, with keepCategories encoded as 1
	 * or 0. The map is turned into JSON text and then parsed into a JSONObject; a parse failure is
	 * logged and no callback is called. Success reports through onDidRefreshBeacon and leaves this
	 * object's team and site fields unchanged.
	 */
	public void moveBeaconToTeam(BCTeam team, BCSite site, boolean keepCategories, BCBeaconCallback beaconCallback) {
		mBeaconCallback = beaconCallback;
		Map<String, Object> map = new HashMap<>();
		map.put("teamID", team.getTeamID());
		map.put("siteID", site.getSiteID());
		map.put("beaconIDs", Arrays.asList(this.getBeaconID()));
		map.put("keepCategories", keepCategories ? 1 : 0);

		try {
			String mapJSON = GsonHolder.getGson().toJson(map);
			BCLog.Log.d(TAG, "moveBeaconToTeam map: %s", mapJSON);

			JSONObject requestJSON = new JSONObject(mapJSON);
			PostObjectsRequestOperation postObjectsRequestOperation = new PostObjectsRequestOperation();
			postObjectsRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON);
			postObjectsRequestOperation.setEndpoint("beacontransfer");
			postObjectsRequestOperation.setRequestBody(requestJSON);
			postObjectsRequestOperation.execute(mOperationCallback, null);
		} catch (JSONException exception) {
			BCLog.Log.e(TAG, exception.toString());
		}
	}

	/**
	 * Uses the beacon ID when it is not blank and falls back to the Bluetooth address. If both are
	 * blank, it returns without sending a request or calling the callback. The success branch
	 * copies the fetched properties into this instance.
	 */
	public void refreshBeacon(BCBeaconCallback beaconCallback) {
		mBeaconCallback = beaconCallback;
		String reference;

		if (!StringUtils.isBlank(this.getBeaconID())) {
			reference = this.getBeaconID();
		} else {
			reference = this.getBluetoothAddress();
		}

		if (StringUtils.isBlank(reference)) {
			return;
		}

		CacheRequestOperation cacheRequestOperation = new CacheRequestOperation();
		cacheRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
		cacheRequestOperation.setEndpoint("beacons/" + reference);
		cacheRequestOperation.execute(mOperationCallback);
	}

	public void setBeaconID(String beaconID) {
		synchronized (mBeaconIDLock) {
			this.id = beaconID;
		}
	}

	public void setBluetoothAddress(String bluetoothAddress) {
		synchronized (mBluetoothAddressLock) {
			this.bluetoothAddress = bluetoothAddress;
		}
	}

	/**
	 * Converts the address in place under its own lock. Locale.US keeps the result independent of
	 * the device language, and a null address stays null. setProximityUUIDStringUpperCase works
	 * the same way.
	 */
	public void setBluetoothAddressUpperCase() {
		synchronized (mBluetoothAddressLock) {
			if (this.bluetoothAddress != null) {
				this.bluetoothAddress = this.bluetoothAddress.toUpperCase(Locale.US);
			}
		}
	}

	public void setCategories(BCCategory[] categories) {
		synchronized (mCategoriesLock) {
			this.categories = categories;
		}
	}

	public void setCustomValues(BCCustomValue[] customValues) {
		synchronized (mCustomValuesLock) {
			this.customValues = customValues;
		}
	}

	public void setEddystone(BCEddystone eddystone) {
		synchronized (mEddystoneLock) {
			this.eddystone = eddystone;
		}
	}

	public void setProximityUUIDString(String proximityUUIDString) {
		synchronized (mProximityUUIDStringLock) {
			this.proximityUUID = proximityUUIDString;
		}
	}

	public void setProximityUUIDStringUpperCase() {
		synchronized (mProximityUUIDStringLock) {
			if (this.proximityUUID != null) {
				this.proximityUUID = this.proximityUUID.toUpperCase(Locale.US);
			}
		}
	}

	public void setSite(BCSite site) {
		synchronized (mSiteLock) {
			this.site = site;
		}
	}

	public void setSiteID(String siteID) {
		synchronized (mSiteIDLock) {
			this.siteID = siteID;
		}
	}

	public void setSiteName(String siteName) {
		synchronized (mSiteNameLock) {
			this.siteName = siteName;
		}
	}

	public void setSyncStatus(BCBeacon.BCSyncStatus syncStatus) {
		synchronized (mSyncStatusLock) {
			this.syncStatus = syncStatus;
		}
	}

	public void setSyncedAt(Date syncedAt) {
		synchronized (mSyncedAtLock) {
			this.syncedAt = syncedAt;
		}
	}

	public void setTeamID(String teamID) {
		synchronized (TeamIDLock) {
			this.teamID = teamID;
		}
	}

	/**
	 * Starts a move of this beacon to another team and site. It resolves the current team and site
	 * from the logged-in person's cache as rollback values. Then it either sends null categories
	 * or first maps each current category onto the destination team, and in both cases it finishes
	 * in the seven-argument overload.
	 */
	public void switchToTeam(final BCTeam      toTeamApi, final BCSiteInternal toSite, final boolean keepCategories,
							 final BCBeaconCallback beaconCallback)
	{
		this.mBeaconCallback = beaconCallback;

		final BCTeam cachedTeamWithTeamID = ServiceLocator.getInstance().getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(this.teamID);
		// A null or empty siteID means there is no source site, so fromSite is null and no site
		// count is decremented later.
		final BCSiteInternal fromSite = ((this.siteID != null && this.siteID.length() > 0) ? cachedTeamWithTeamID.getCachedSiteWithSiteID(this.siteID) : null);
		// When categories are not kept, or the beacon has none, the destination receives null
		// categories and the current array is kept as the rollback value.
		if (!keepCategories || categories == null || categories.length <= 0) {
			this.switchToTeam(toTeamApi, toSite, null, cachedTeamWithTeamID, fromSite, this.categories, beaconCallback);
		} else {
			toTeamApi.getCategories(true, new BCTeamCallbackAdapter(this) {
								@Override
								public void onDidFailWithError(BCError error) {
									// The loading error goes through the mBeaconCallback field,
									// which holds the callback set at the start of this method
									// unless another request has replaced it.
									api.mBeaconCallback.onDidFailWithError(error);
								}

								@Override
								public void onDidLoadCategories(List loadedCategories) {
									final List finalCategories = new ArrayList();	// categories to be applied to beacon
									final List<BCCategory>    newlyCategories = new ArrayList<BCCategory>();

									// iterate through beacon's categories and add them to finalCategories or newlyCategories
									for (BCCategory beaconCategory : api.categories) {
										if (beaconCategory.getCategoryType() != BCCategory.BCCategoryType.BC_CATEGORY_TYPE_VALTENOR) {
											// this is NOT a ValteNor category
											BCCategory teamCategory = null;
											for (Object loadedCategory : loadedCategories) {
												BCCategory currentLoadedCategory = (BCCategory) loadedCategory;
												if (currentLoadedCategory.getCategoryType() == beaconCategory.getCategoryType() &&
													currentLoadedCategory.getName().equalsIgnoreCase(beaconCategory.getName())) {
													teamCategory = currentLoadedCategory;

													break;
												}
											}

											if (teamCategory != null) {
												// found matching category in team already
												finalCategories.add(teamCategory);
											} else {
												BCCategory newCategory = new BCCategory();
												newCategory.setCategoryTypeID(beaconCategory.getCategoryTypeID());
												newCategory.setName(beaconCategory.getName());
												newCategory.setTeamID(toTeamApi.getTeamID());
												newlyCategories.add(newCategory);
											}
										} else {
											// ValteNor categories do not need to be added to team
											finalCategories.add(beaconCategory);
										}
									}

									// Categories are created only when some are missing. The
									// created ones are appended after the matched and ValteNor
									// ones, and the save runs only after creation succeeds. A
									// creation failure skips the save and goes to beaconCallback.
									if (newlyCategories.size() > 0) {
										toTeamApi.createCategories(newlyCategories, new BCTeamCallbackAdapter(api) {
											@Override
											public void onDidCreateCategories(List createdCategories) {
												// The list from createCategories is appended as-is;
												// any element that is not a BCCategory makes the
												// toArray below throw ArrayStoreException.
												finalCategories.addAll(createdCategories);
												BCCategory[] finalCategoriesArray = (BCCategory[]) finalCategories.toArray(new BCCategory[finalCategories.size()]);
												api.switchToTeam(toTeamApi, toSite, finalCategoriesArray, cachedTeamWithTeamID, fromSite, api.categories, beaconCallback);
											}

											@Override
											public void onDidFailWithError(BCError error) {
												beaconCallback.onDidFailWithError(error);
											}
										});
									} else {
										BCCategory[] finalCategoriesArray = (BCCategory[]) finalCategories.toArray(new BCCategory[finalCategories.size()]);
										api.switchToTeam(toTeamApi, toSite, finalCategoriesArray, cachedTeamWithTeamID, fromSite, api.categories, beaconCallback);
									}
								}
							}
			);
		}
	}

	/**
	 * Applies the move optimistically: teamID, siteID, siteName and categories are set before
	 * updateBeacon serializes this object, so the request carries the new placement. On failure,
	 * the adapter restores the from-values and previousCategories and then reports the error. On
	 * success, it adjusts the cached beacon counts. mBeaconCallback ends up holding that adapter,
	 * because updateBeacon replaces it.
	 */
	public void switchToTeam(final BCTeam      toTeamApi, final BCSiteInternal toSite, final BCCategory[] categories,
							 final BCTeam      fromTeam,  final BCSiteInternal fromSite, final BCCategory[] previousCategories,
							 final BCBeaconCallback beaconCallback)
	{
		this.mBeaconCallback = beaconCallback;

		// A null destination team or site clears the matching fields instead of keeping the old
		// ones.
		this.teamID     = (toTeamApi != null) ? toTeamApi.getTeamID() : null;
		this.siteID     = (toSite != null) ? toSite.getSiteID() : null;
		this.siteName   = (toSite != null) ? toSite.getName() : null;
		this.categories = categories;
		this.updateBeacon(new BCBeaconCallbackAdapter(this) {
			@Override
			public void onDidFailWithError(BCError error) {
				// Rollback rebuilds the old values from fromTeam and fromSite, so a source without
				// a site restores siteID and siteName as null.
				api.teamID     = (fromTeam != null) ? fromTeam.getTeamID() : null;
				api.siteID     = (fromSite != null) ? fromSite.getSiteID() : null;
				api.siteName   = (fromSite != null) ? fromSite.getName() : null;
				api.categories = previousCategories;
				beaconCallback.onDidFailWithError(error);
			}

			@Override
			public void onDidUpdateBeacon() {
				// update beacon count
				if (fromTeam != null) {
					fromTeam.setBeaconCount(fromTeam.getBeaconCount() - 1);
					if (fromSite != null)
					{
						fromSite.setBeaconCount(fromSite.getBeaconCount() - 1);
					}
				}
				if (toTeamApi != null) {
					toTeamApi.setBeaconCount(toTeamApi.getBeaconCount() + 1);

					if (toSite != null)
					{
						toSite.setBeaconCount(toSite.getBeaconCount() + 1);
					}
				}
				beaconCallback.onDidUpdateBeacon();
			}
		});
	}

	/**
	 * Marks this object as just synced from the server and stores the proximity UUID, Bluetooth
	 * address and Eddystone UID in upper case. No request is sent.
	 */
	public void syncBeaconFromApi() {
		this.setSyncedAt(new Date());
		this.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
		this.setProximityUUIDStringUpperCase();
		this.setBluetoothAddressUpperCase();
		if (this.getEddystone() != null) {
			this.getEddystone().setUidUpperCase();
		}
	}

	/**
	 * Stores the callback, serializes this whole object as BCBeaconInternal and PUTs it to
	 * beacons/{id}. Success first passes the returned beacon to the manager as an update record
	 * and then calls onDidUpdateBeacon. switchToTeam depends on this method for both its commit
	 * and its rollback.
	 */
	public void updateBeacon(BCBeaconCallback beaconCallback) {
		mBeaconCallback = beaconCallback;

		try {
			// The whole object is serialized as BCBeaconInternal, so every field set at this
			// moment is sent, but for the transient callback and device. A JSON parse failure is only logged and the callback is never
			// called.
			JSONObject requestJSON = new JSONObject(GsonHolder.getGson().toJson(this, BCBeaconInternal.class));
			PutObjectsRequestOperation putObjectsRequestOperation = new PutObjectsRequestOperation();
			putObjectsRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON);
			putObjectsRequestOperation.setEndpoint("beacons/" + this.id);
			putObjectsRequestOperation.setRequestBody(requestJSON);
			putObjectsRequestOperation.execute(mOperationCallback);
		} catch (JSONException exception) {
			BCLog.Log.e(TAG, exception.toString());
		}
	}
}
