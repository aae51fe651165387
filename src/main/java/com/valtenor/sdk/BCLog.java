package com.valtenor.sdk;

class BCLog {
    /**
     * Empty means logToFile writes every tag; otherwise only listed tags.
     */
    static String[] tagFilter = new String[0];
}
