/*
 * Holds the SDK's account state: the app-token verification status, the verified app, the
 * logged-in person and lookup lists fetched from the server. Each load method builds a
 * CacheRequestOperation with a type and an endpoint, and on success stores the list from the
 * result bundle through a synchronized setter; when settings turn the API off, it returns without
 * sending a request. App verification compares a SHA-256 hex of the token with the app's stored
 * verification code, then asks the server; success caches the app encrypted in shared preferences
 * and failure clears that cache. Credential verification waits for the SDK service context through
 * a registered service callback, then records the person, reloads lookups and resets the beacon
 * region manager.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BCAccountManager
{
    protected static final String TAG = "BCAccountManager";
    /**
     * Shared-preferences key for the encrypted JSON of the verified app. saveCachedApp writes it,
     * restoreCachedApp reads it and clearCachedApp removes it, all in the preferences file named
     * after the service context's package.
     */
    private static final String BC_CACHED_DATA_APP_VERIFIED_APP = "BC_CACHED_DATA_APP_VERIFIED_APP";

    // Runs a pending credential verification once the SDK service has started.
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback()
    {
        // Only onDidStartService acts; the scan, stop and error events are ignored here.
        @Override
        public void onScanStart(String scanId, long timestamp)
        {

        }

        @Override
        public void onScanStop(String scanId, long timestamp)
        {

        }

        @Override
        public void onScanResult(String json)
        {

        }

        @Override
        public void onDidStartService()
        {
            BCLog.Log.d(TAG, "onDidStartService");

            // Set only by verifyCredentials when it has to wait for the service. This handler
            // clears it once the verification has been started.
            if (mVerifyCredentialsCallback != null)
            {
                // The field is copied and cleared before verification starts, so a repeated start
                // event cannot run the same pending verification twice.
                BCAccountManagerCallback pendingCallback = mVerifyCredentialsCallback;
                mVerifyCredentialsCallback = null;
                doOperationForVerifyingCredentials(pendingCallback);
            }
        }

        @Override
        public void onDidStopService()
        {

        }

        @Override
        public void onDidFailWithError(BCError bcError)
        {

        }
    };

    /**
     * The lookup lists are null until their first successful load. Each load replaces a list as a
     * whole through a synchronized setter, and a failed load leaves the previous list in place.
     */
    private volatile List mBeaconLoudnesses;
    private volatile List mBeaconModes;
    private volatile List mPlatformTypes;
    private volatile List mSiteAccessTypes;
    private volatile List mTargetSpeeds;
    /**
     * Set after a successful server verification, or restored from the encrypted cache by
     * attemptAppRestoreAndVerifyWithToken.
     */
    private BCAppInternal mVerifiedApp;
    private String mAppToken;
    /**
     * Null until verifyAppWithToken or attemptAppRestoreAndVerifyWithToken sets it.
     */
    private ValteNorSDK.BCAppTokenVerificationStatus mAppTokenStatus;
    private BCPerson mLoggedInPerson;
    private String mUserName;
    private String mPassword;
    /**
     * Holds at most one pending callback while the service is not running. A second
     * verifyCredentials call made before the service starts overwrites it, so only the latest
     * callback is served.
     */
    BCAccountManagerCallback mVerifyCredentialsCallback;

    public BCAccountManager()
    {
    }

    /**
     * Fetches "platformtypes". Progress is ignored, and a failure leaves the current list
     * unchanged.
     */
    public void loadPlatformTypes()
    {
        if (!ServiceLocator.getInstance().getSettings().useApi())
        {
            return;
        }

        CacheRequestOperation operation = new CacheRequestOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES);
        operation.setEndpoint("platformtypes");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle)
            {

            }

            @Override
            public void onOperationSucceeded(BCOperation operation, Bundle bundle)
            {
                // The key has to match the one the operation uses for this type. Bundle returns
                // null for a missing key, and that null would then replace the stored list.
                ArrayList platformTypes = bundle.getParcelableArrayList("ValteNorSDK_PLATFORM_TYPES");

                setPlatformTypes(platformTypes);
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError bcError)
            {

            }
        });
    }

    /**
     * Works like loadPlatformTypes, but for the "siteaccesstypes" endpoint and its bundle key.
     */
    public void loadSiteAccessTypes()
    {
        if (!ServiceLocator.getInstance().getSettings().useApi())
        {
            return;
        }

        CacheRequestOperation operation = new CacheRequestOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);
        operation.setEndpoint("siteaccesstypes");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle)
            {

            }

            @Override
            public void onOperationSucceeded(BCOperation operation, Bundle bundle)
            {
                ArrayList siteAccessTypes = bundle.getParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES");

                setSiteAccessTypes(siteAccessTypes);
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError bcError)
            {

            }
        });
    }

    /**
     * Builds the path from the beacon ID and sends the platform type ID as the "version"
     * parameter. For example, "B1" and 2 give "beacons/B1" with version=2.
     */
    public void loadBeaconWithBeaconID(String beaconID, int platformTypeID)
    {
        if (!ServiceLocator.getInstance().getSettings().useApi())
        {
            return;
        }

        CacheRequestOperation operation = new CacheRequestOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        operation.setEndpoint("beacons/" + beaconID);
        Map<String, String> params = new HashMap<>();
        params.put("version", String.valueOf(platformTypeID));
        operation.setParams(params);
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle)
            {

            }

            @Override
            public void onOperationSucceeded(BCOperation operation, Bundle bundle)
            {

            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError bcError)
            {

            }
        });
    }

    /**
     * Fetches "beaconmodes" into the beacon-mode list, in the same way as the other lookup
     * loaders.
     */
    public void loadBeaconModes()
    {
        if (!ServiceLocator.getInstance().getSettings().useApi())
        {
            return;
        }

        CacheRequestOperation operation = new CacheRequestOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES);
        operation.setEndpoint("beaconmodes");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle)
            {

            }

            @Override
            public void onOperationSucceeded(BCOperation operation, Bundle bundle)
            {
                ArrayList beaconModes = bundle.getParcelableArrayList("ValteNorSDK_BEACON_MODES");

                setBeaconModes(beaconModes);
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError bcError)
            {

            }
        });
    }

    /**
     * Fetches "beaconloudnesses" into the loudness list, in the same way as the other lookup
     * loaders.
     */
    public void loadBeaconLoudnesses()
    {
        if (!ServiceLocator.getInstance().getSettings().useApi())
        {
            return;
        }

        CacheRequestOperation operation = new CacheRequestOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES);
        operation.setEndpoint("beaconloudnesses");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle)
            {

            }

            @Override
            public void onOperationSucceeded(BCOperation operation, Bundle bundle)
            {
                ArrayList beaconLoudnesses = bundle.getParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES");

                setBeaconLoudnesses(beaconLoudnesses);
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError bcError)
            {

            }
        });
    }

    /**
     * Fetches "targetspeeds" into the target-speed list, in the same way as the other lookup
     * loaders.
     */
    public void loadTargetSpeeds()
    {
        if (!ServiceLocator.getInstance().getSettings().useApi())
        {
            return;
        }

        CacheRequestOperation operation = new CacheRequestOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS);
        operation.setEndpoint("targetspeeds");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle)
            {

            }

            @Override
            public void onOperationSucceeded(BCOperation operation, Bundle bundle)
            {
                ArrayList targetSpeeds = bundle.getParcelableArrayList("ValteNorSDK_TARGET_SPEEDS");

                setTargetSpeeds(targetSpeeds);
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError bcError)
            {

            }
        });
    }

    /**
     * Sets the status at once from the app already held in memory, so callers can read it before
     * the request returns. The server's answer then overwrites it in one of the two callbacks.
     */
    public void verifyAppWithToken(String appToken, BCAccountManagerCallback verifyAppCallback)
    {
        if (!ServiceLocator.getInstance().getSettings().useApi())
        {
            return;
        }
        BCLog.Log.d(TAG, "verifyAppWithToken");

        // The app keeps only the token's SHA-256 hex as its verification code. The match ignores
        // case, so an upper- or lower-case hex code both match the same token.
        if (getVerifiedApp() != null &&
                getVerifiedApp().getVerificationCode() != null &&
                getVerifiedApp().getVerificationCode().equalsIgnoreCase(SecurityUtils.sha256Hex(appToken)))
        {
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        } else
        {
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
        }

        CacheRequestOperation operation = new CacheRequestOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN);
        // The token itself forms the request path, as in "apps/<token>".
        operation.setEndpoint("apps/" + appToken);
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle)
            {

            }

            @Override
            public void onOperationSucceeded(BCOperation operation, Bundle bundle)
            {
                BCLog.Log.d(TAG, "Operation succeeded for %s.", operation.getType());

                BCAppInternal app = (BCAppInternal) bundle.getParcelable("ValteNorSDK_APP");
                // Stores the hash, not the raw token, so later calls and the restored cache can be
                // matched against a token that is passed in again.
                app.setVerificationCode(SecurityUtils.sha256Hex(appToken));
                app.setVerifiedAt(new Date());
                setVerifiedApp(app);
                setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
                // Persists the app only after it becomes the in-memory verified app. Without a
                // service context the save is only logged.
                saveCachedApp(app);

                // Remote options carried by the app are pushed into the shared settings, which the
                // other operations here read through useApi.
                ServiceLocator.getInstance().getSettings().updateOptions(app.getRemoteOptions());

                if (verifyAppCallback != null)
                {
                    verifyAppCallback.onDidVerifyApp(getVerifiedApp());
                }
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError bcError)
            {
                BCLog.Log.d(TAG, "Operation failed with error %s.", bcError.toString());

                // A 401 marks the token invalid both here and in the service. Any other failure
                // status only leaves the token not verified.
                if (bcError.getStatusCode() == 401)
                {
                    setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);

                    ValteNorSDKService.setAppTokenInvalid(true);
                } else
                {
                    setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
                }

                // The cached app is removed on every failure, so a later
                // attemptAppRestoreAndVerifyWithToken finds no match and clears again.
                clearCachedApp();

                if (verifyAppCallback != null)
                {
                    verifyAppCallback.onDidFailWithError(bcError);
                }

            }
        });
    }

    /**
     * Unlike the load methods, a disabled API is reported to the callback as a BCError with code
     * -1 instead of returning silently.
     */
    final void doOperationForVerifyingCredentials(final BCAccountManagerCallback verifyCredentialsCallback)
    {
        if (!ServiceLocator.getInstance().getSettings().useApi())
        {
            if (verifyCredentialsCallback != null)
            {
                verifyCredentialsCallback.onDidFailWithError(new BCError(-1, "API optoin is disabled."));
            }

            return;
        }

        CacheRequestOperation operation = new CacheRequestOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS);
        operation.setEndpoint("account/verifycredentials");
        operation.execute(new OperationCallback()
        {
            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle)
            {

            }

            @Override
            public void onOperationSucceeded(BCOperation operation, Bundle bundle)
            {
                // The person is stored before the callback runs, so isLoggedIn is already true
                // inside onDidLogInPerson.
                BCPerson loggedInPerson = (BCPerson) bundle.getParcelable("ValteNorSDK_PERSON");

                setLoggedInPerson(loggedInPerson);

                if (verifyCredentialsCallback != null)
                {
                    verifyCredentialsCallback.onDidLogInPerson(loggedInPerson);
                }

                // The platform and site-access lookups are reloaded, and the beacon regions reset,
                // only after the caller has been told of the login.
                reloadLookupModels();

                ServiceLocator.getInstance().getBeaconRegionManager().resetAndRefresh();
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError bcError)
            {
                BCLog.Log.d(TAG, "Response operation failed with error %s.", bcError.toString());

                if (verifyCredentialsCallback != null)
                {
                    verifyCredentialsCallback.onDidFailWithError(bcError);
                }
            }
        });
    }

    /**
     * Without a service context, the callback is parked and a service callback is registered under
     * this class's name; onDidStartService later runs the operation. Otherwise the request starts
     * right away.
     */
    public void verifyCredentials(final BCAccountManagerCallback verifyCredentialsCallback)
    {
        BCLog.Log.d(TAG, "verifyCredentials");

        if (ValteNorSDKService.getServiceContext() == null)
        {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            mVerifyCredentialsCallback = verifyCredentialsCallback;
            ValteNorSDKService.registerServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
        } else
        {
            doOperationForVerifyingCredentials(verifyCredentialsCallback);
        }
    }

    /**
     * Clears the person locally and puts the session back on the app token alone. No request is
     * sent.
     */
    public void logOff(BCAccountManagerCallback logOffCallback)
    {
        BCLog.Log.d(TAG, "logOff");
        // Clearing the person makes isLoggedIn false. The lookup lists and the verified app stay
        // as they are.
        setLoggedInPerson(null);

        // Credentials go back to the API key from settings.
        ServiceLocator.getInstance().getConfiguredTask().setCredentials(ServiceLocator.getInstance().getSettings().getApiKey());

        if (logOffCallback != null)
        {
            logOffCallback.onDidLogOff();
        }
    }

    /**
     * Reloads only the platform types and site-access types. Beacon modes, loudnesses and target
     * speeds are loaded only through their own methods.
     */
    public void reloadLookupModels()
    {
        loadPlatformTypes();
        loadSiteAccessTypes();
    }

    /**
     * Returns null when there is no service context, and also when reading, decrypting or parsing
     * the stored entry throws. Any such exception is only logged.
     */
    private BCAppInternal restoreCachedApp()
    {
        BCAppInternal app = null;

        if (ValteNorSDKService.getServiceContext() == null)
        {
            BCLog.Log.d(TAG, "restoreAppVerificationStatus-service is null");
        } else
        {
            String verificationTokenString;

            Context context = ValteNorSDKService.getServiceContext();
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            verificationTokenString = preferences.getString(BC_CACHED_DATA_APP_VERIFIED_APP, null);

            try
            {
                // A missing preference arrives here as null. Any exception this raises is caught
                // below, and the method returns null.
                verificationTokenString = SecurityUtils.decryptString(verificationTokenString);

                // parse json.
                JsonElement root = new JsonParser().parse(verificationTokenString);
                app = GsonHolder.getGson().fromJson(root, BCAppInternal.class);
            } catch (Exception e)
            {
                BCLog.Log.d(TAG, "restore bcapp fail. %s", e);
            }

        }

        return app;
    }

    /**
     * Serializes the app with the shared Gson, encrypts it and stores it. commit writes
     * synchronously, and its boolean result is not checked.
     */
    final void saveCachedApp(BCAppInternal app)
    {
        if (ValteNorSDKService.getServiceContext() == null)
        {
            BCLog.Log.d(TAG, "saveCachedApp - service is null");
        } else
        {
            Context context = ValteNorSDKService.getServiceContext();
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = preferences.edit();

            String appJsonString = GsonHolder.getGson().toJson(app, BCAppInternal.class);
            appJsonString = SecurityUtils.encryptString(appJsonString);
            preferenceEditor.putString(BC_CACHED_DATA_APP_VERIFIED_APP, appJsonString);

            preferenceEditor.commit();

            BCLog.Log.d(TAG, "saveCachedApp - saved");
        }
    }

    /**
     * Removes the cached app, if there is one. Without a service context nothing is removed and
     * the call is only logged.
     */
    public void clearCachedApp()
    {
        if (ValteNorSDKService.getServiceContext() == null)
        {
            BCLog.Log.d(TAG, "clearCacheApp - service is null");
        } else
        {
            Context context = ValteNorSDKService.getServiceContext();
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = preferences.edit();

            preferenceEditor.remove(BC_CACHED_DATA_APP_VERIFIED_APP);

            preferenceEditor.commit();

            BCLog.Log.d(TAG, "clearCacheApp - cleared");
        }
    }

    final void setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus mAppTokenStatus)
    {
        this.mAppTokenStatus = mAppTokenStatus;
    }

    /**
     * The list setters and getters are synchronized on this manager. The other setters here are
     * plain assignments.
     */
    final synchronized void setBeaconLoudnesses(List beaconLoudnesses)
    {
        this.mBeaconLoudnesses = beaconLoudnesses;
    }

    final synchronized void setBeaconModes(List beaconModes)
    {
        this.mBeaconModes = beaconModes;
    }

    final void setLoggedInPerson(BCPerson mLoggedInPerson)
    {
        this.mLoggedInPerson = mLoggedInPerson;
    }

    final synchronized void setPlatformTypes(List platformTypes)
    {
        this.mPlatformTypes = platformTypes;
    }

    final synchronized void setSiteAccessTypes(List siteAccessTypes)
    {
        this.mSiteAccessTypes = siteAccessTypes;
    }

    final synchronized void setTargetSpeeds(List targetSpeeds)
    {
        this.mTargetSpeeds = targetSpeeds;
    }

    final void setVerifiedApp(BCAppInternal app)
    {
        this.mVerifiedApp = app;
    }

    /**
     * Restores the cached app without a network request. A blank token returns at once and leaves
     * the cache untouched. A mismatched or unreadable cache is cleared.
     */
    public void attemptAppRestoreAndVerifyWithToken(String appToken)
    {
        if (StringUtils.isBlank(appToken))
        {
            return;
        }

        final BCAppInternal storedApp = restoreCachedApp();

        if (storedApp != null &&
                storedApp.getVerificationCode() != null &&
                storedApp.getVerificationCode().equalsIgnoreCase(SecurityUtils.sha256Hex(appToken)))
        {
            // With no app in memory, the stored one is used directly. Otherwise the existing
            // object is updated from it, so holders of the current instance see the change.
            if (getVerifiedApp() == null)
            {
                setVerifiedApp(storedApp);
            } else
            {
                getVerifiedApp().copyApiPropertiesFromApp(storedApp);
            }

            // Only a hash match marks the token verified. The mismatch branch clears the cache but
            // does not change the status.
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        } else
        {
            clearCachedApp();
        }
    }

    /**
     * Delegates to the ServiceLocator, so the instance comes from there and not from a static
     * field in this class.
     */
    public static BCAccountManager getInstance()
    {
        return ServiceLocator.getInstance().getAccountManager();
    }

    public String getAppToken()
    {
        return mAppToken;
    }

    public ValteNorSDK.BCAppTokenVerificationStatus getAppTokenStatus()
    {
        return mAppTokenStatus;
    }

    public synchronized List getBeaconLoudnesses()
    {
        return mBeaconLoudnesses;
    }

    public synchronized List getBeaconModes()
    {
        return mBeaconModes;
    }

    public BCPerson getLoggedInPerson()
    {
        return mLoggedInPerson;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public synchronized List getPlatformTypes()
    {
        return mPlatformTypes;
    }

    public synchronized List getSiteAccessTypes()
    {
        return mSiteAccessTypes;
    }

    public synchronized List getTargetSpeeds()
    {
        return mTargetSpeeds;
    }

    public String getUserName()
    {
        return mUserName;
    }

    /**
     * Exposes the internal app only as its public BCApp type.
     */
    public BCApp getVerifiedApp()
    {
        return mVerifiedApp;
    }

    public boolean isLoggedIn()
    {
        return mLoggedInPerson != null;
    }

    public void setAppToken(String token)
    {
        this.mAppToken = token;
    }

    public void setPassword(String password)
    {
        this.mPassword = password;
    }

    public void setUserName(String mUserName)
    {
        this.mUserName = mUserName;
    }
}
