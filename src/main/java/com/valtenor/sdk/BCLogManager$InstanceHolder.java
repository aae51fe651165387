package com.valtenor.sdk;

class BCLogManager$InstanceHolder {
    public static BCLogManager instance;

    static {
        // Class initialization runs once, so every caller of getInstance gets the same object.
        BCLogManager$InstanceHolder.instance = new BCLogManager();
    }

    BCLogManager$InstanceHolder() {
        super();
    }
}
