package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Hands out the identifiers sent with visits, events and API requests: an installation id and a
 * device id, both random UUIDs kept in the package-named preferences (the device id can be replaced
 * by the app), and a session id made once per instance, so once per service run.
 */
class Scanner {
    private static final String INSTALLATION_IDENTIFIER_KEY = "BC_INSTALLATION_IDENTIFIER";
    private static final String DEVICE_IDENTIFIER_KEY = "BC_DEVICE_IDENTIFIER";

    private final String sessionUuid = UUID.randomUUID().toString();
    private Context context;

    /**
     * Keeps the application context for the lookups that are given none.
     */
    public synchronized void attach(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The installation id of the attached context, or null before attach.
     */
    public String getInstallationId() {
        Context attached;
        synchronized (this) {
            attached = context;
        }
        return attached != null ? getInstallationIdentifier(attached) : null;
    }

    public synchronized String getInstallationIdentifier(Context context) {
        return getOrCreate(context, INSTALLATION_IDENTIFIER_KEY);
    }

    /**
     * The identifier set by setDeviceIdentifier, else one made at first use. Null without a
     * context.
     */
    public synchronized String getDeviceUuid(Context context) {
        if (context == null) {
            return null;
        }
        return getOrCreate(context, DEVICE_IDENTIFIER_KEY);
    }

    public synchronized void setDeviceIdentifier(Context context, String identifier) {
        getPreferences(context).edit().putString(DEVICE_IDENTIFIER_KEY, identifier).commit();
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    private String getOrCreate(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);
        String value = preferences.getString(key, null);
        if (StringUtils.isBlank(value)) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString(key, value).commit();
        }
        return value;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
