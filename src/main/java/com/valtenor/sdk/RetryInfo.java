/*
 * Holds one retry record: a last-attempt time, a token, an attempt count starting at 0 and a
 * backoff factor starting at 1. Accessors only store and return these values as given, with no
 * checks or logic linking them.
 */
package com.valtenor.sdk;

import java.util.Date;

class RetryInfo {

    private Date lastAttemptAt;
    private String token;
    private int attemptCount = 0;
    private int backoffFactor = 1;

    public RetryInfo() {
    }

    /**
     * Sets only the time and token, so the attempt count stays 0 and the backoff factor stays 1.
     */
    public RetryInfo(Date lastAttemptAt, String token) {
        this.lastAttemptAt = lastAttemptAt;
        this.token = token;
    }

    public Date getLastAttemptAt() {
        return lastAttemptAt;
    }

    public void setAttemptCount(int count) {
        this.attemptCount = count;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setLastAttemptAt(Date lastAttemptAt) {
        this.lastAttemptAt = lastAttemptAt;
    }

    public int getAttemptCount() {
        return this.attemptCount;
    }

    public void setBackoffFactor(int backoffFactor) {
        this.backoffFactor = backoffFactor;
    }

    public String getToken() {
        return this.token;
    }

    public int getBackoffFactor() {
        return this.backoffFactor;
    }

}
