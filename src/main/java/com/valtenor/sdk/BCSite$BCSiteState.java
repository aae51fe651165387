package com.valtenor.sdk;

public enum BCSite$BCSiteState {

    BC_SITE_STATE_UNKNOWN ("Unknown"),
    BC_SITE_STATE_INSIDE ("Inside"),
    BC_SITE_STATE_OUTSIDE ("Outside");

    private String mDisplayName;

    BCSite$BCSiteState(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * The localized flag has no effect. The fixed English label is returned either way.
     */
    public String getDisplayName(boolean localized) {
        return mDisplayName;
    }

}
