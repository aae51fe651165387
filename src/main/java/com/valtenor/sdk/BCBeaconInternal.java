/*
 * Holds the state of one beacon: its identity, site, firmware and settings versions, ranging
 * values and the ad data read from it. Each field declared here has its own lock object, and its
 * getter and setter synchronize on that lock. Fields inherited from BCBeaconUpdates are read
 * directly. Instances cross process boundaries as a Parcelable, so the Parcel constructor must
 * read values in exactly the order writeToParcel writes them. Beacon commands are handed to the
 * handler from ServiceLocator. The availability and should-update checks combine the feature bit
 * mask, the sync status and values from the latest ad data.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class BCBeaconInternal extends BCBeaconUpdates implements Parcelable, BCBeacon {

	private final static String TAG = "BCBeacon";

	/**
	 * Each lock guards only its matching field, so a write to one field never blocks a read of
	 * another. No two fields are ever updated together as one atomic step.
	 */
	private final Object mNameLock = new Object();
	private final Object mMessageLock = new Object();
	private final Object mMeasuredPowerAt1MeterLock = new Object();
	private final Object mWireframeURLLock = new Object();
	private final Object mSerialNumberLock = new Object();
	private final Object mCreatedAtLock = new Object();
	private final Object mModifiedAtLock = new Object();
	private final Object mBeaconRegionLock = new Object();
	private final Object mBeaconModeLock = new Object();
	private final Object mBatteryStatusLock = new Object();
	private final Object mMapPointLock = new Object();
	private final Object mLastRangedAtLock = new Object();
	private final Object mFirstRangedAtLock = new Object();
	private final Object mCachedAtLock = new Object();
	private final Object mAccuracyLock = new Object();
	private final Object mRSSILock = new Object();
	private final Object mProximityLock = new Object();
	private final Object mNetworkAccessLock = new Object();
	private final Object mCacheIdentifierLock = new Object();
	private final Object mUptimeLock = new Object();
	private final Object mFeatureBitMaskLock = new Object();
	private final Object mDeviceLock = new Object();

	/**
	 * All these fields start null except accuracy, which the no-argument constructor sets to -1.0.
	 * The Parcel constructor can leave accuracy null if null was written.
	 */
	private volatile String name;
	private volatile String message;
	private volatile Integer measuredPowerAt1Meter;
	private volatile String wireframeUrl;
	private volatile String serialNumber;
	private volatile Date createdAt;
	private volatile Date modifiedAt;
	private volatile Integer featureBitmask;
	private volatile BCBeaconRegion beaconRegion;
	private volatile BCBeaconMode beaconMode;
	private volatile BCBatteryStatus batteryStatus;
	private volatile BCMapPoint mapPoint;
	private volatile Date lastRangedAt;
	private volatile Date firstRangedAt;
	private volatile Date cachedAt;
	private volatile Double accuracy;
	private volatile Integer rssi;
	private volatile BCBeacon.BCProximity proximity;
	private volatile BCNetworkAccess networkAccess;
	private volatile String mCacheIdentifier;
	private volatile String mUptime;
	/**
	 * mDevice is never written to the parcel, so a beacon rebuilt from a parcel has no device
	 * until setDevice is called. copy does carry the device over.
	 */
	private transient volatile BluetoothDevice mDevice;

	/**
	 * Starts with an empty ad data map, an empty reassembled block list and the not-synced status.
	 * Code that reads mAdData or reassembledBlockData can therefore rely on them being non-null
	 * after this constructor.
	 */
	public BCBeaconInternal() {
		mAdData = new HashMap<String, Map<String, String>>();
		syncStatus = BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;
		accuracy = -1.0;
		reassembledBlockData = new ArrayList<byte[]>();
	}

	/**
	 * Must read fields in the same order and with the same methods as writeToParcel; a field added
	 * or moved in one method must change in the other at the same position. Boxed numbers use
	 * readValue so that a written null comes back as null rather than zero.
	 */
	BCBeaconInternal(Parcel source) {
		id = source.readString();
		name = source.readString();
		teamID = source.readString();
		siteID = source.readString();
		siteName = source.readString();
		bluetoothAddress = source.readString();
		setBluetoothAddressUpperCase();
		measuredPowerAt1Meter = ((Integer) source.readValue(Integer.class.getClassLoader()));
		firmwareVersion = source.readString();
		latestFirmwareVersion = source.readString();
		firmwareUID = source.readString();
		latestFirmwareUID = source.readString();
		modelNumber = source.readString();
		serialNumber = source.readString();
		upgradableOTA = (source.readInt() == 1);
		privacyDuration = ((Integer) source.readValue(Integer.class.getClassLoader()));
		lastKnownBatteryLevel = ((Integer) source.readValue(Integer.class.getClassLoader()));
		version = source.readString();
		pendingVersion = source.readString();

		// Every Date travels as a nullable Long of epoch milliseconds; a null Long leaves the
		// field unset instead of creating a Date.
		Long createdAtLong = ((Long) source.readValue(Long.class.getClassLoader()));
		if (createdAtLong != null) {
			createdAt = new Date(createdAtLong.longValue());
		}

		Long modifiedAtLong = ((Long) source.readValue(Long.class.getClassLoader()));
		if (modifiedAtLong != null) {
			modifiedAt = new Date(modifiedAtLong.longValue());
		}

		featureBitmask = (Integer) source.readValue(Integer.class.getClassLoader());
		beaconRegion = (BCBeaconRegion) source.readParcelable(BCBeaconRegion.class.getClassLoader());
		beaconMode = (BCBeaconMode) source.readParcelable(BCBeaconMode.class.getClassLoader());
		batteryStatus = (BCBatteryStatus) source.readParcelable(BCBatteryStatus.class.getClassLoader());
		beaconLoudness = (BCBeaconLoudness) source.readParcelable(BCBeaconLoudness.class.getClassLoader());
		targetSpeed = (BCTargetSpeed) source.readParcelable(BCTargetSpeed.class.getClassLoader());
		mapPoint = (BCMapPoint) source.readParcelable(BCMapPoint.class.getClassLoader());
		categories = source.createTypedArray(BCCategory.CREATOR);
		customValues = source.createTypedArray(BCCustomValue.CREATOR);
		peripheralIdentifier = source.readString();

		Long firstDiscoveredAtLong = ((Long) source.readValue(Long.class.getClassLoader()));
		if (firstDiscoveredAtLong != null) {
			firstDiscoveredAt = new Date(firstDiscoveredAtLong.longValue());
		}

		Long lastDiscoveredAtLong = ((Long) source.readValue(Long.class.getClassLoader()));
		if (lastDiscoveredAtLong != null) {
			lastDiscoveredAt = new Date(lastDiscoveredAtLong.longValue());
		}

		// Only one ad data entry is carried: its key string, then its payload as a Bundle of
		// strings. The bundle is read even when the key is null, which keeps the following reads
		// aligned; with a null key the payload is read but not stored.
		String adDataKey = source.readString();
		Map<String, String> adDataPayload = new HashMap<String, String>();
		mAdData = new HashMap<String, Map<String, String>>();
		Bundle adDataBundle = source.readBundle(String.class.getClassLoader());

		// Copies each bundle entry into the inner map as a string. For an empty map, writeToParcel
		// wrote an empty bundle, so this loop runs zero times.
		for (String key : adDataBundle.keySet()) {
			adDataPayload.put(key, adDataBundle.getString(key));
		}

		if (adDataKey != null) {
			mAdData.put(adDataKey, adDataPayload);
		}

		proximityUUID = source.readString();
		setProximityUUIDStringUpperCase();
		major = (Integer) source.readValue(Integer.class.getClassLoader());
		minor = (Integer) source.readValue(Integer.class.getClassLoader());

		Long lastRangedAtLong = ((Long) source.readValue(Long.class.getClassLoader()));
		if (lastRangedAtLong != null) {
			lastRangedAt = new Date(lastRangedAtLong.longValue());
		}

		Long firstRangedAtLong = ((Long) source.readValue(Long.class.getClassLoader()));
		if (firstRangedAtLong != null) {
			firstRangedAt = new Date(firstRangedAtLong.longValue());
		}

		Long cachedAtLong = ((Long) source.readValue(Long.class.getClassLoader()));
		if (cachedAtLong != null) {
			cachedAt = new Date(cachedAtLong.longValue());
		}

		Long syncedAtLong = ((Long) source.readValue(Long.class.getClassLoader()));
		if (syncedAtLong != null) {
			syncedAt = new Date(syncedAtLong.longValue());
		}

		// Sync status and proximity are enums sent with writeSerializable, so they are read back
		// with readSerializable and cast.
		syncStatus = (BCSyncStatus) source.readSerializable();
		accuracy = (Double) source.readValue(Double.class.getClassLoader());
		rssi = (Integer) source.readValue(Integer.class.getClassLoader());
		proximity = (BCBeacon.BCProximity) source.readSerializable();
		networkAccess = (BCNetworkAccess) source.readParcelable(BCNetworkAccess.class.getClassLoader());
		eddystone = source.readParcelable(BCEddystone.class.getClassLoader());
		mCacheIdentifier = source.readString();
		wireframeUrl = source.readString();
	}

	/**
	 * Both cancel helpers act on the shared handler rather than on this beacon alone, so they
	 * affect whatever commands the handler holds.
	 */
	private void cancelAllQueuedBeaconCommands() {
		ServiceLocator.getInstance().getHandler().cancelAll();
	}

	private void cancelRunningBeaconCommand() {
		ServiceLocator.getInstance().getHandler().cancelRunning();
	}

	/**
	 * True only when this beacon has a bit mask, the flag is non-null, and the AND of the two is
	 * non-zero. For example, mask 6 (binary 110) with flag value 4 gives 4, so true; with flag
	 * value 8 it gives 0, so false. A null mask gives false for every flag.
	 */
	private boolean checkFeatureBitMask(BCFeatureFlags featureBitMask) {
		boolean selfHasFeatureBitMask = false;
		if (getFeatureBitMask() != null) {
			if (featureBitMask != null && (getFeatureBitMask() & featureBitMask.getValue()) != 0) {
				selfHasFeatureBitMask = true;
			}
		}
		return selfHasFeatureBitMask;
	}

	/**
	 * Casts to BCBeaconInternal, so passing any other BCBeacon implementation throws
	 * ClassCastException.
	 */
	private BCBeacon getCachedBeaconForBeacon(BCBeacon beacon) {
		return ServiceLocator.getInstance().getHandler().findCachedBeacon((BCBeaconInternal) beacon);
	}

	/**
	 * Matches only the exact upper-case enum names. Any other string, including a lower-case one,
	 * maps to BC_PROXIMITY_UNKNOWN, and a null string throws NullPointerException at the first
	 * equals.
	 */
	public static BCBeacon.BCProximity getProximityFromString(String string) {
		if (string.equals("BC_PROXIMITY_IMMEDIATE")) {
			return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
		} else if (string.equals("BC_PROXIMITY_NEAR")) {
			return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
		} else if (string.equals("BC_PROXIMITY_FAR")) {
			return BCBeacon.BCProximity.BC_PROXIMITY_FAR;
		}
		return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
	}

	/**
	 * Answers true only when firmware update is AVAILABLE and a latest firmware UID is known. The
	 * branches are then tried in order. A blank UID in the ad data means false. A UID that differs
	 * from the latest one, ignoring case, means true. Otherwise the stored UID and versions
	 * decide, but only while no version is pending. For example, ad UID "A1", latest "a1", stored
	 * UID "A1", pending null, firmware version "3" and latest "4" pass the first four tests
	 * without a match and reach the last one, which gives true.
	 */
	private boolean shouldUpgradeFirmware() {
		BCAvailabilityStatus status = getFirmwareUpdateAvailabilityStatus();

		boolean rc = false;

		if (status == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {
			if (!StringUtils.isBlank(getLatestFirmwareUID())) {
				String uid = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_UID_KEY");
				if (StringUtils.isBlank(uid)) {
					rc = false;
				} else if (!uid.equalsIgnoreCase(getLatestFirmwareUID())) {
					rc = true;
				} else if (StringUtils.isBlank(getFirmwareUID()) && StringUtils.isBlank(getPendingVersion())) {
					rc = true;
				} else if (StringUtils.isBlank(getPendingVersion()) && !getLatestFirmwareUID().equalsIgnoreCase(getFirmwareUID())) {
					rc = true;
				} else if (StringUtils.isBlank(getFirmwareVersion()) && getPendingVersion() == null) {
					rc = true;
				} else if (!getLatestFirmwareVersion().equalsIgnoreCase(getFirmwareVersion()) && getPendingVersion() == null) {
					rc = true;
				}
			}
		}

		return rc;
	}

	public void updateFirmwareInBeacon(BCBeacon beacon, String localFileUrl, BCBeaconCommandCallback completionBlock) {
		ServiceLocator.getInstance().getHandler().updateFirmwareToVersion(beacon, localFileUrl, completionBlock);
	}

	public void updateFirmwareInBeacon(BCBeacon beacon, BCBeaconCommandCallback completionBlock) {
		ServiceLocator.getInstance().getHandler().updateFirmware(beacon, completionBlock);
	}

	public void updateSettingsInBeacon(BCBeacon beacon, BCBeaconCommandCallback completionBlock) {
		ServiceLocator.getInstance().getHandler().updateBeaconSettings(beacon, completionBlock);
	}

	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the parcel format that the Parcel constructor reads back. Boxed
	 * values go through writeValue so that null survives, and the boolean upgradableOTA is written
	 * as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(teamID);
		dest.writeString(siteID);
		dest.writeString(siteName);
		dest.writeString(bluetoothAddress);
		dest.writeValue(measuredPowerAt1Meter);
		dest.writeString(firmwareVersion);
		dest.writeString(latestFirmwareVersion);
		dest.writeString(firmwareUID);
		dest.writeString(latestFirmwareUID);
		dest.writeString(modelNumber);
		dest.writeString(serialNumber);
		dest.writeInt(upgradableOTA ? 1 : 0);
		dest.writeValue(privacyDuration);
		dest.writeValue(lastKnownBatteryLevel);
		dest.writeString(version);
		dest.writeString(pendingVersion);

		// Dates are written as their epoch milliseconds, or as null when unset, matching the
		// nullable Long reads on the other side.
		dest.writeValue(createdAt == null ? null : createdAt.getTime());
		dest.writeValue(modifiedAt == null ? null : modifiedAt.getTime());

		dest.writeValue(featureBitmask);
		dest.writeParcelable(beaconRegion, flags);
		dest.writeParcelable(beaconMode, flags);
		dest.writeParcelable(batteryStatus, flags);
		dest.writeParcelable(beaconLoudness, flags);
		dest.writeParcelable(targetSpeed, flags);
		dest.writeParcelable(mapPoint, flags);
		dest.writeTypedArray(categories, flags);
		dest.writeTypedArray(customValues, flags);
		dest.writeString(peripheralIdentifier);
		dest.writeValue(firstDiscoveredAt == null ? null : firstDiscoveredAt.getTime());
		dest.writeValue(lastDiscoveredAt == null ? null : lastDiscoveredAt.getTime());

		// Only the first ad data entry is written; the parcel constructor reads back exactly one.
		Iterator<Map.Entry<String, Map<String, String>>> adDataIterator = mAdData.entrySet().iterator();
		// With an empty map the key stays null and an empty bundle is still written. This keeps
		// the reader's bundle read in place.
		String adDataKey = null;
		Bundle adDataBundle = new Bundle();
		if (adDataIterator.hasNext()) {
			Map.Entry<String, Map<String, String>> adDataEntry = adDataIterator.next();
			adDataKey = adDataEntry.getKey();
			Map<String, String> adDataMap = adDataEntry.getValue();
			// An entry whose inner map is null is written with its key and an empty bundle, so it
			// is restored as an empty inner map.
			if (adDataMap != null) {
				for (Map.Entry<String, String> entry : adDataMap.entrySet()) {
					adDataBundle.putString(entry.getKey(), entry.getValue());
				}
			}
		}
		dest.writeString(adDataKey);
		dest.writeBundle(adDataBundle);
		dest.writeString(proximityUUID);
		dest.writeValue(major);
		dest.writeValue(minor);

		dest.writeValue(lastRangedAt == null ? null : lastRangedAt.getTime());
		dest.writeValue(firstRangedAt == null ? null : firstRangedAt.getTime());
		dest.writeValue(cachedAt == null ? null : cachedAt.getTime());
		dest.writeValue(syncedAt == null ? null : syncedAt.getTime());


		// Sync status and proximity are written as Serializable enums, one of them possibly null.
		dest.writeSerializable(syncStatus);
		dest.writeValue(accuracy);
		dest.writeValue(rssi);
		dest.writeSerializable(proximity);
		dest.writeParcelable(networkAccess, flags);
		dest.writeParcelable(eddystone, flags);
		dest.writeString(mCacheIdentifier);
		dest.writeString(wireframeUrl);
	}

	/**
	 * Android finds this raw-typed field by the name CREATOR when unparceling. Each new beacon is
	 * built through the Parcel constructor.
	 */
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public BCBeaconInternal createFromParcel(Parcel source) {
			return new BCBeaconInternal(source);
		}

		@Override
		public BCBeaconInternal[] newArray(int size) {
			return new BCBeaconInternal[size];
		}
	};

	/**
	 * Builds a new beacon through setters, so each field is guarded by its lock on the way in. The
	 * setters shown here store the given references, so mutable values such as the Date objects
	 * are shared with the copy, not duplicated. Uptime and the device are copied even though they
	 * are not parceled.
	 */
	@Override
	public BCBeaconInternal copy() {
		BCBeaconInternal beacon = new BCBeaconInternal();

		beacon.setCacheIdentifier(this.getCacheIdentifier());
		beacon.setUptime(this.getUptime());
		beacon.setBeaconID(this.getBeaconID());
		beacon.setName(this.getName());
		beacon.setTeamID(this.getTeamID());
		beacon.setSiteID(this.getSiteID());
		beacon.setSiteName(this.getSiteName());
		beacon.setSite(this.getSite());
		beacon.setBluetoothAddress(this.getBluetoothAddress());
		beacon.setMeasuredPowerAt1Meter(this.getMeasuredPowerAt1Meter());
		beacon.setFirmwareVersion(this.getFirmwareVersion());
		beacon.setLatestFirmwareVersion(this.getLatestFirmwareVersion());
		beacon.setFirmwareUID(this.getFirmwareUID());
		beacon.setLatestFirmwareUID(this.getLatestFirmwareUID());
		beacon.setModelNumber(this.getModelNumber());
		beacon.setSerialNumber(this.getSerialNumber());
		beacon.setUpgradableOTA(this.getUpgradableOTA());
		beacon.setPrivacyDuration(this.getPrivacyDuration());
		beacon.setVersion(this.getVersion());
		beacon.setPendingVersion(this.getPendingVersion());
		beacon.setCreatedAt(this.getCreatedAt());
		beacon.setModifiedAt(this.getModifiedAt());
		beacon.setBeaconRegion(this.getBeaconRegion());
		beacon.setBeaconMode(this.getBeaconMode());
		beacon.setBatteryStatus(this.getBatteryStatus());
		beacon.setBeaconLoudness(this.getBeaconLoudness());
		beacon.setTargetSpeed(this.getTargetSpeed());
		beacon.setMapPoint(this.getMapPoint());
		// Only the arrays are copied; their elements are shared
		if (getCategories() != null) {
			beacon.setCategories(getCategories().clone());
		}
		if (getCustomValues() != null) {
			beacon.setCustomValues(getCustomValues().clone());
		}
		beacon.setPeripheralIdentifier(this.getPeripheralIdentifier());
		beacon.setFirstDiscoveredAt(this.getFirstDiscoveredAt());
		beacon.setLastDiscoveredAt(this.getLastDiscoveredAt());
		beacon.copyAdData(this.getAdData());
		beacon.setDevice(this.getDevice());
		beacon.setReassembledBlockData(this.getReassembledBlockData());
		beacon.setProximityUUIDString(this.getProximityUUIDString());
		beacon.setMajor(this.getMajor());
		beacon.setMinor(this.getMinor());
		beacon.setLastRangedAt(this.getLastRangedAt());
		beacon.setFirstRangedAt(this.getFirstRangedAt());
		beacon.setCachedAt(this.getCachedAt());
		beacon.setSyncedAt(this.getSyncedAt());
		beacon.setSyncStatus(this.getSyncStatus());
		beacon.setAccuracy(this.getAccuracy());
		beacon.setRSSI(this.getRSSI());
		beacon.setProximity(this.getProximity());
		beacon.setNetworkAccess(this.getNetworkAccess());
		beacon.setEddystone(this.getEddystone());
		beacon.setCacheIdentifier(this.getCacheIdentifier());
		beacon.setFeatureBitMask(this.getFeatureBitMask());
		beacon.setWireframeURLString(this.getWireframeURLString());
		beacon.setMeasurements(this.getMeasurements());
		beacon.setIdentifierData(this.getIdentifierData());
		return beacon;
	}

	/**
	 * Casts its argument, so it accepts only BCBeaconInternal instances. Identity and site fields
	 * are always overwritten, nulls included. The network access is kept when the source has none.
	 * The remaining descriptive fields are copied only when the source has a createdAt, which
	 * these lines use as the sign that the source holds full server data.
	 */
	@Override
	public void copyApiPropertiesFromBeacon(BCBeacon beacon) {
		BCBeaconInternal sourceBeacon = (BCBeaconInternal) beacon;

		// Captured before the next step may set syncedAt, so the check further down sees the state
		// on entry. For a fresh beacon with syncedAt null and a source with id "x" and a
		// createdAt, syncedAt is set here first. wasSynced stays false, so the block below sets
		// syncedAt again and marks the beacon SYNCED.
		boolean wasSynced = getSyncedAt() != null;
		setBeaconID(sourceBeacon.getBeaconID());
		if (!StringUtils.isBlank(getBeaconID())) {
			setSyncedAt(new Date());
		}
		setSerialNumber(sourceBeacon.getSerialNumber());
		setBluetoothAddress(sourceBeacon.getBluetoothAddress());
		setProximityUUIDString(sourceBeacon.getProximityUUIDString());
		setMajor(sourceBeacon.getMajor());
		setMinor(sourceBeacon.getMinor());
		setSiteID(sourceBeacon.getSiteID());
		// A blank site id also clears the site object, so the two cannot disagree.
		if (StringUtils.isBlank(getSiteID())) {
			setSite(null);
		}
		setSiteName(sourceBeacon.getSiteName());
		setTeamID(sourceBeacon.getTeamID());

		setFeatureBitMask(sourceBeacon.getFeatureBitMask());
		setEddystone(sourceBeacon.getEddystone());

		setWireframeURLString(sourceBeacon.getWireframeURLString());

		setMeasurements(this.getMeasurements());

		if (sourceBeacon.getNetworkAccess() != null) {
			setNetworkAccess(sourceBeacon.getNetworkAccess());
		}

		if (sourceBeacon.getCreatedAt() != null) {
			// A beacon that was already synced keeps its earlier syncedAt and status. Only a first
			// sync stamps the time and sets SYNCED, even when the source id was blank.
			if (!wasSynced) {
				// Not synced before: mark it synced now.
				setSyncedAt(new Date());
				setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_SYNCED);
			}

			setName(sourceBeacon.getName());
			setPrivacyDuration(sourceBeacon.getPrivacyDuration());
			setSiteName(sourceBeacon.getSiteName());
			setCreatedAt(sourceBeacon.getCreatedAt());
			setModifiedAt(sourceBeacon.getModifiedAt());
			setBatteryStatus(sourceBeacon.getBatteryStatus());
			setBeaconLoudness(sourceBeacon.getBeaconLoudness());
			setTargetSpeed(sourceBeacon.getTargetSpeed());
			setBeaconMode(sourceBeacon.getBeaconMode());
			setBeaconRegion(sourceBeacon.getBeaconRegion());
			setCategories(sourceBeacon.getCategories());
			setCustomValues(sourceBeacon.getCustomValues());
			setMapPoint(sourceBeacon.getMapPoint());
			setVersion(sourceBeacon.getVersion());
			setPendingVersion(sourceBeacon.getPendingVersion());
			setMeasuredPowerAt1Meter(sourceBeacon.getMeasuredPowerAt1Meter());
			setFirmwareVersion(sourceBeacon.getFirmwareVersion());
			setLatestFirmwareVersion(sourceBeacon.getLatestFirmwareVersion());
			setFirmwareUID(sourceBeacon.getFirmwareUID());
			setLatestFirmwareUID(sourceBeacon.getLatestFirmwareUID());
			setModelNumber(sourceBeacon.getModelNumber());
			setUpgradableOTA(sourceBeacon.getUpgradableOTA());
			setLastKnownBatteryLevel(sourceBeacon.getLastKnownBatteryLevel());
		}
	}

	/**
	 * Requires the exact same runtime class, so subclass instances are never equal to this class.
	 * Two beacons match on the server id when the API setting is on, and on the cache identifier
	 * otherwise; two nulls count as equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other == null) {
			return false;
		} else if (getClass() != other.getClass()) {
			return false;
		} else {
			BCBeaconInternal otherBeacon = (BCBeaconInternal) other;
			// The setting is read on every call, the same way hashCode reads it. If it changes
			// while beacons sit in a hash-based collection, their stored hashes were computed
			// under the other field.
			if (ServiceLocator.getInstance().getSettings().useApi()) {
				if (id == null) {
					if (otherBeacon.id != null) {
						return false;
					}
				} else if (!id.equals(otherBeacon.id)) {
					return false;
				}
			} else {
				if (mCacheIdentifier == null) {
					if (otherBeacon.mCacheIdentifier != null) {
						return false;
					}
				} else if (!mCacheIdentifier.equals(otherBeacon.mCacheIdentifier)) {
					return false;
				}
			}

		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the field equals compares: id when the API is used, otherwise the cache
		// identifier. A null value gives 31 + 0 = 31.
		String value = ServiceLocator.getInstance().getSettings().useApi() ? id : mCacheIdentifier;
		return 31 + ((value == null) ? 0 : value.hashCode());
	}

	@Override
	public Double getAccuracy() {
		synchronized (mAccuracyLock) {
			return accuracy;
		}
	}

	@Override
	public BCBatteryStatus getBatteryStatus() {
		synchronized (mBatteryStatusLock) {
			return batteryStatus;
		}
	}

	@Override
	public BCBeaconMode getBeaconMode() {
		synchronized (mBeaconModeLock) {
			return beaconMode;
		}
	}

	/**
	 * Extract and return beacon's mode from advertising data.
	 *
	 * @return BCBeaconMode
	 */
	public BCBeaconMode getBeaconModeFromValteNorAdData() {
		BCBeaconMode beaconMode = null;
		String modeId = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_BEACON_MODE_ID_KEY");
		try {
			int id = Integer.parseInt(modeId);
			beaconMode = new BCBeaconMode(id);
		} catch (Exception e) {
		}

		return beaconMode;
	}

	@Override
	public BCBeaconRegion getBeaconRegion() {
		synchronized (mBeaconRegionLock) {
			return beaconRegion;
		}
	}

	@Override
	public String getCacheIdentifier() {
		synchronized (mCacheIdentifierLock) {
			return mCacheIdentifier;
		}
	}

	@Override
	public Date getCachedAt() {
		synchronized (mCachedAtLock) {
			return cachedAt;
		}
	}

	public Date getCreatedAt() {
		synchronized (mCreatedAtLock) {
			return createdAt;
		}
	}

	public BluetoothDevice getDevice() {
		synchronized (mDeviceLock) {
			return mDevice;
		}
	}

	public Integer getFeatureBitMask() {
		synchronized (mFeatureBitMaskLock)  {
			return featureBitmask;
		}
	}

	/**
	 * NOT_DETERMINED unless the beacon is discovered and its status is exactly SYNCED, so a
	 * RESTORED beacon stays undetermined. NOT_AVAILABLE when none of the three firmware-update
	 * feature bits is set, which includes a null bit mask. Otherwise AVAILABLE.
	 */
	public BCAvailabilityStatus getFirmwareUpdateAvailabilityStatus() {
		if (!isDiscovered() || getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
			return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
		} else if (!supportsLegacyBLEFirmwareUpdate() && !supportsUnencryptedBLEFirmwareUpdate() && !supportsAES128CMACBLEFirmwareUpdate()) {
			return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
		}

		return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
	}

	public Date getFirstRangedAt() {
		synchronized (mFirstRangedAtLock) {
			return firstRangedAt;
		}
	}

	/**
	 * Reads proximityUUID, major and minor directly, without any lock, and leaves building the key
	 * to BeaconUtils.
	 */
	public String getIBeaconKey() {
		return BeaconUtils.buildKey(proximityUUID, major, minor);
	}

	@Override
	public Date getLastRangedAt() {
		synchronized (mLastRangedAtLock) {
			return lastRangedAt;
		}
	}

	@Override
	public BCMapPoint getMapPoint() {
		synchronized (mMapPointLock) {
			return mapPoint;
		}
	}

	@Override
	public Integer getMeasuredPowerAt1Meter() {
		synchronized (mMeasuredPowerAt1MeterLock) {
			return measuredPowerAt1Meter;
		}
	}

	@Override
	public String getMessage() {
		synchronized (mMessageLock) {
			return message;
		}
	}

	public Date getModifiedAt() {
		synchronized (mModifiedAtLock) {
			return modifiedAt;
		}
	}

	@Override
	public String getName() {
		synchronized (mNameLock) {
			return name;
		}
	}

	public BCNetworkAccess getNetworkAccess() {
		synchronized (mNetworkAccessLock) {
			return networkAccess;
		}
	}

	@Override
	public BCBeacon.BCProximity getProximity() {
		synchronized (mProximityLock) {
			return proximity;
		}
	}

	@Override
	public Integer getRSSI() {
		synchronized (mRSSILock) {
			return rssi;
		}
	}

	@Override
	public String getSerialNumber() {
		synchronized (mSerialNumberLock) {
			return serialNumber;
		}
	}

	/**
	 * The same three-way rule as the firmware check, but tested against the three settings-update
	 * feature bits.
	 */
	public BCAvailabilityStatus getSettingsUpdateAvailabilityStatus() {
		if (!isDiscovered() || getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
			return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
		} else if(!supportsLegacyBLESettingsUpdate() && !supportsUnencryptedBLESettingsUpdate() && !supportsAES128CMACBLESettingsUpdate()) {
			return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
		}
		return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
	}

	@Override
	public String getUptime() {
		synchronized (mUptimeLock) {
			return mUptime;
		}
	}

	@Override
	public String getWireframeURLString() {
		synchronized (mWireframeURLLock) {
			return wireframeUrl;
		}
	}

	/**
	 * Strict check: RESTORED does not count here, while isSyncedOrRestored accepts both.
	 */
	public boolean isSynced() {
		return getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED;
	}

	@Override
	public boolean isSyncedOrRestored() {
		return getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED || getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED;
	}

	/**
	 * Hands this beacon and the keys to the handler's updateBeaconListDefault. The result arrives
	 * through completionHandler.
	 */
	public void requestDataArrayFromBeaconEndpoint(BCBeaconEndpoint endpoint, List<ByteBuffer> keys, BCBeaconCommandCallback completionHandler) {
		ServiceLocator.getInstance().getHandler().updateBeaconListDefault(this, keys, completionHandler);
	}

	/**
	 * Passes this beacon and the integer keys to the handler's updateBeaconList with the fixed
	 * arguments 0 and true.
	 */
	public void requestDataForLasso(List<Integer> keys, BCBeaconCommandCallback completionHandler) {
		ServiceLocator.getInstance().getHandler().updateBeaconList(this, keys, 0, true, completionHandler);
	}

	@Override
	public void setAccuracy(Double accuracy) {
		synchronized (mAccuracyLock) {
			this.accuracy = accuracy;
		}
	}

	public void setBatteryStatus(BCBatteryStatus batteryStatus) {
		synchronized (mBatteryStatusLock) {
			this.batteryStatus = batteryStatus;
		}
	}

	@Override
	public void setBeaconMode(BCBeaconMode beaconMode) {
		synchronized (mBeaconModeLock) {
			this.beaconMode = beaconMode;
		}
	}

	@Override
	public void setBeaconRegion(BCBeaconRegion beaconRegion) {
		synchronized (mBeaconRegionLock) {
			this.beaconRegion = beaconRegion;
		}
	}

	public void setCacheIdentifier(String cacheIdentifier) {
		synchronized (mCacheIdentifierLock) {
			this.mCacheIdentifier = cacheIdentifier;
		}
	}

	public void setCachedAt(Date cachedAt) {
		synchronized (mCachedAtLock) {
			this.cachedAt = cachedAt;
		}
	}

	public void setCreatedAt(Date createdAt) {
		synchronized (mCreatedAtLock) {
			this.createdAt = createdAt;
		}
	}

	public void setDevice(BluetoothDevice mDevice) {
		synchronized (mDeviceLock) {
			this.mDevice = mDevice;
		}
	}

	public void setFeatureBitMask(Integer featureBitmask) {
		synchronized (mFeatureBitMaskLock) {
			this.featureBitmask = featureBitmask;
		}
	}

	public void setFirstRangedAt(Date firstRangedAt) {
		synchronized (mFirstRangedAtLock) {
			this.firstRangedAt = firstRangedAt;
		}
	}

	public void setLastRangedAt(Date lastRangedAt) {
		synchronized (mLastRangedAtLock) {
			this.lastRangedAt = lastRangedAt;
		}
	}

	public void setMapPoint(BCMapPoint mapPoint) {
		synchronized (mMapPointLock) {
			this.mapPoint = mapPoint;
		}
	}

	@Override
	public void setMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter) {
		synchronized (mMeasuredPowerAt1MeterLock) {
			this.measuredPowerAt1Meter = measuredPowerAt1Meter;
		}
	}

	public void setMessage(String message) {
		synchronized (mMessageLock) {
			this.message = message;
		}
	}

	public void setModifiedAt(Date modifiedAt) {
		synchronized (mModifiedAtLock) {
			this.modifiedAt = modifiedAt;
		}
	}

	@Override
	public void setName(String name) {
		synchronized (mNameLock) {
			this.name = name;
		}
	}

	public void setNetworkAccess(BCNetworkAccess networkAccess) {
		synchronized (mNetworkAccessLock) {
			this.networkAccess = networkAccess;
		}
	}

	@Override
	public void setProximity(BCBeacon.BCProximity proximity) {
		synchronized (mProximityLock) {
			this.proximity = proximity;
		}
	}

	@Override
	public void setRSSI(Integer RSSI) {
		synchronized (mRSSILock) {
			this.rssi = RSSI;
		}
	}

	public void setSerialNumber(String serialNumber) {
		synchronized (mSerialNumberLock) {
			this.serialNumber = serialNumber;
		}
	}

	public void setUptime(String uptime) {
		synchronized (mUptimeLock) {
			this.mUptime = uptime;
		}
	}

	public void setWireframeURLString(String wireframeURLString) {
		synchronized (mWireframeURLLock) {
			this.wireframeUrl = wireframeURLString;
		}
	}

	/**
	 * Logs each call. The settings check runs first and short-circuits, so the firmware check runs
	 * only when settings need no update.
	 */
	public boolean shouldUpdate() {
		BCLog.Log.d(TAG, "Beacon.shouldUpdate()??");
		return shouldUpdateVersionCrowdSourced(false) || shouldUpgradeFirmware();
	}

	/**
	 * Only when settings update is AVAILABLE. Any non-null pending version, even an empty one,
	 * means true. Otherwise the stored version and the ad data settings version are compared as
	 * doubles. For example, "12" against "12.0" gives 12.0 == 12.0, so false, while "12" against
	 * "13" gives true. A null or non-numeric value throws inside the try, gets logged, and leaves
	 * the result false.
	 */
	public boolean shouldUpdateVersionCrowdSourced(boolean measurementsOnly) {
		boolean rc = false;

		if(getSettingsUpdateAvailabilityStatus() == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE){
			if(getPendingVersion() != null){
				rc = true;
			}else{
				String versionFromAdData = getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_SETTINGS_VERSION_KEY");
				try {
					if (Double.parseDouble(version) != Double.parseDouble(versionFromAdData)) {

						rc = true;
					}
				} catch (Exception e) {
					BCLog.Log.d(TAG, "shouldUpdateVersionCrowdSourced-fw020: %s", e);
				}
			}
		}
		return rc;
	}

	/**
	 * Each supports method tests one feature flag through checkFeatureBitMask, so all of them
	 * return false while the bit mask is null.
	 */
	public boolean supportsAES128CMACBLEFirmwareUpdate() {
		return checkFeatureBitMask(BCFeatureFlags.FIRMWARE_UPDATE_BLE_AES128CMAC);
	}

	public boolean supportsAES128CMACBLESettingsUpdate() {
		return checkFeatureBitMask(BCFeatureFlags.SETTINGS_UPDATE_BLE_AES128CMAC);
	}

	public boolean supportsLegacyBLEFirmwareUpdate() {
		return checkFeatureBitMask(BCFeatureFlags.FIRMWARE_UPDATE_BLE_LEGACY);
	}

	public boolean supportsLegacyBLESettingsUpdate() {
		return checkFeatureBitMask(BCFeatureFlags.SETTINGS_UPDATE_BLE_LEGACY);
	}

	public boolean supportsOneKeyBLESettingsUpdate() {
		return checkFeatureBitMask(BCFeatureFlags.ONE_KEY);
	}

	public boolean supportsTargetSpeedChange() {
		return checkFeatureBitMask(BCFeatureFlags.TARGET_SPEED_CHANGEABLE);
	}

	public boolean supportsTemperatureData() {
		return checkFeatureBitMask(BCFeatureFlags.TEMP);
	}

	public boolean supportsTwoKeyBLESettingsUpdate() {
		return checkFeatureBitMask(BCFeatureFlags.TWO_KEY);
	}

	public boolean supportsTwoWayDataTransfer() {
		return checkFeatureBitMask(BCFeatureFlags.BLE_REQUEST_SUPPORTED);
	}

	public boolean supportsUnencryptedBLEFirmwareUpdate() {
		return checkFeatureBitMask(BCFeatureFlags.FIRMWARE_UPDATE_BLE_UNENCRYPTED);
	}

	public boolean supportsUnencryptedBLESettingsUpdate() {
		return checkFeatureBitMask(BCFeatureFlags.SETTINGS_UPDATE_BLE_UNENCRYPTED);
	}

	/**
	 * Version line 3 as BCBeaconCommand writes it in bulk to the control characteristic: the
	 * line-3 opcode, then the low byte of the version number, the layout of writeOpcodeByte.
	 */
	public byte[] getVersionLine3Bytes() {
		// Integer.valueOf parses the version string and throws NumberFormatException for null or
		// non-numeric text. byteValue then keeps the low 8 bits, so version "300" is sent as 44,
		// which is 300 minus 256.
		return new byte[]{(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_3.getValue(), Integer.valueOf(getVersion()).byteValue()};
	}

	/**
	 * Forwards the raw buffer and this beacon to the handler's writeBuffer. Completion is reported
	 * through completionHandler.
	 */
	public void transportDataArrayForBeacon(ByteBuffer dataArray, BCBeaconCommandCallback completionHandler) {
		ServiceLocator.getInstance().getHandler().writeBuffer(this, dataArray, completionHandler);
	}

	@Override
	public void updateBeacon(BCBeaconCallback completionHandler) {
		super.updateBeacon(completionHandler);
	}
}
