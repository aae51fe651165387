package com.valtenor.sdk;

//holds the shared instance
/* package */ class BCEventManager$SingletonHolder {

    /**
     * Built once by class initialization, on the first getInstance() call.
     */
    final static BCEventManager instance = new BCEventManager();

}
