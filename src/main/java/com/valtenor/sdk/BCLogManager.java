/*
 * Holds a process-wide log level for each log type and decides which type a log tag belongs to. A
 * tag is classified by membership in fixed lists of class names and the result is cached, so later
 * lookups skip the list scans. Tags in no list fall into the private MAGIC type. Every type starts
 * at NONE, so nothing is logged until setLogLevel raises a level. Types are single bits so
 * setLogLevel can take several at once as a mask.
 */
package com.valtenor.sdk;

import android.util.SparseIntArray;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BCLogManager {

    // Types
    public static final int BC_LOG_TYPE_UNKNOWN = 0;
    public static final int BC_LOG_TYPE_SCANNER = 1;
    public static final int BC_LOG_TYPE_NETWORK = 1 << 1;
    public static final int BC_LOG_TYPE_RANGER  = 1 << 2;
    /**
     * 1 << 12 is 4096 (0x1000); it collects every tag not named in the three lists below.
     */
    private static final int BC_LOG_TYPE_MAGIC   = 1 << 12;


    // Levels
    public static final int BC_LOG_LEVEL_NONE   = 0x0;
    /**
     * Levels rise with verbosity and are compared with >=, so a type set to a level also allows
     * every lower nonzero level.
     */
    public static final int BC_LOG_LEVEL_LESS   = 0x1;
    public static final int BC_LOG_LEVEL_MEDIUM = 0x2;
    public static final int BC_LOG_LEVEL_MORE   = 0x3;

    private static final List mNetworkClasses = Arrays.asList(
            "BCClientResourceManager",
            "BCClientResource"
    );
    private static final List mScannerClasses = Arrays.asList(
            "ValteNorSDK",
            "ValteNorSDKService",
            "ValteNorBLEScheduledScanner",
            "ValteNorBLEScanner",
            "ValteNorBLEScannerJellyBean",
            "ValteNorBLEScannerScheduledLollipop"
    );
    private static final List mRangerClasses = Arrays.asList(
            "BCBeaconRanger",
            "BCBeaconManagerInternal"
    );

    /**
     * Keyed by type bit, valued by level.
     */
    private SparseIntArray mTypeArray = new SparseIntArray(4);

    /**
     * Tag to type cache; ConcurrentHashMap rejects null keys, so a null tag throws here.
     */
    private ConcurrentHashMap mTypesForTag;

    BCLogManager() {
        mTypeArray.put(BC_LOG_TYPE_UNKNOWN, BC_LOG_LEVEL_NONE);
        mTypeArray.put(BC_LOG_TYPE_NETWORK, BC_LOG_LEVEL_NONE);
        mTypeArray.put(BC_LOG_TYPE_SCANNER, BC_LOG_LEVEL_NONE);
        mTypeArray.put(BC_LOG_TYPE_RANGER, BC_LOG_LEVEL_NONE);
        mTypeArray.put(BC_LOG_TYPE_MAGIC, BC_LOG_LEVEL_NONE);

        mTypesForTag = new ConcurrentHashMap();
    }

    public static BCLogManager getInstance() {
        return BCLogManager.InstanceHolder.instance;
    }

    int getLevelForType(int type) {
        // Types never stored default to NONE, so unknown type values log nothing.
        return mTypeArray.get(type, BC_LOG_LEVEL_NONE);
    }

    int getTypeForTag(String tag) {
        Integer typeInt = (Integer) mTypesForTag.get(tag);
        if(null != typeInt) {
            return typeInt;
        }

        int type = BC_LOG_TYPE_MAGIC;   //0x1000
        // Lists are checked in order scanner, network, ranger; a name in several lists takes the
        // first match.
        if(mScannerClasses.contains(tag)) {
            type = BC_LOG_TYPE_SCANNER; //1
            mTypesForTag.put(tag, type);
        } else if(mNetworkClasses.contains(tag)) {
            type = BC_LOG_TYPE_NETWORK; //2
            mTypesForTag.put(tag, type);
        } else if(mRangerClasses.contains(tag)) {
            type = BC_LOG_TYPE_RANGER;  //4
            mTypesForTag.put(tag, type);
        } else {
            type = BC_LOG_TYPE_MAGIC;
            mTypesForTag.put(tag, type);
        }

        return type;
    }

    public void setLogLevel(int typeFlag, int levelFlag) {
        // Each type bit is tested separately; for example a mask of SCANNER | RANGER (1 | 4 = 5)
        // with MEDIUM stores 2 for both, leaving network and MAGIC unchanged. The level is stored
        // as given, without range checks.
        if((typeFlag & BC_LOG_TYPE_NETWORK) == BC_LOG_TYPE_NETWORK) {
            mTypeArray.put(BC_LOG_TYPE_NETWORK, levelFlag);
        }

        if((typeFlag & BC_LOG_TYPE_SCANNER) == BC_LOG_TYPE_SCANNER) {
            mTypeArray.put(BC_LOG_TYPE_SCANNER, levelFlag);
        }

        if((typeFlag & BC_LOG_TYPE_RANGER) == BC_LOG_TYPE_RANGER) {
            mTypeArray.put(BC_LOG_TYPE_RANGER, levelFlag);
        }

        if((typeFlag & BC_LOG_TYPE_MAGIC) == BC_LOG_TYPE_MAGIC) {
            mTypeArray.put(BC_LOG_TYPE_MAGIC, levelFlag);
        }
    }

    /**
     * The static initializer runs on first access to instance, so the singleton is created lazily
     * and once, under the JVM's class-initialization locking.
     */
    static class InstanceHolder {
        public static BCLogManager instance;

        static {
            InstanceHolder.instance = new BCLogManager();
        }

        InstanceHolder() {
            super();
        }
    }
}
