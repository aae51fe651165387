package com.valtenor.sdk;

/**
 * Receives the results of BCAccountManager: app verification, log in, log off, and failures.
 */
public interface BCAccountManagerCallback {
    void onDidVerifyApp(BCApp app);

    void onDidLogInPerson(BCPerson person);

    void onDidLogOff();

    void onDidFailWithError(BCError error);
}
