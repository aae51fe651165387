/*
 * Holds the shared BCSharedPreferencesManager that getInstance returns, created at class
 * initialization.
 */
package com.valtenor.sdk;

class SingletonHolder {
    static final BCSharedPreferencesManager instance = new BCSharedPreferencesManager();
}
