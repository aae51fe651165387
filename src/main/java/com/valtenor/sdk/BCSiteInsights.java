/*
 * Site-level insights that add a site ID and name to the fields of BCInsights and travel between
 * components as a Parcelable. writeToParcel writes the parent's fields and then the two strings,
 * and the parcel constructor reads them back in that same order, so the two must change together.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCSiteInsights extends BCInsights {

    // -------------------------------------------------------------------------------------------
    // region Properties
    // -------------------------------------------------------------------------------------------

    private String siteID;
    private String siteName;

    // -------------------------------------------------------------------------------------------
    // endregion
    // -------------------------------------------------------------------------------------------

    public BCSiteInsights() { }

    // -------------------------------------------------------------------------------------------
    // region Creator
    // -------------------------------------------------------------------------------------------

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public BCSiteInsights createSiteInsights(Parcel parcel) {
            return new BCSiteInsights(parcel);
        }

        public BCSiteInsights[] newSiteInsightsArray(int size) {
            return new BCSiteInsights[size];
        }

        // The Creator is declared raw, so createFromParcel and newArray return Object and Object[]
        // while delegating to the typed helpers above, which build the actual BCSiteInsights
        // instances and arrays.
        @Override
        public Object createFromParcel(Parcel parcel) {
            return createSiteInsights(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return newSiteInsightsArray(size);
        }

    };

    /**
     * Fields are read in the order writeToParcel writes them: the parent's, siteID, then siteName.
     */
    BCSiteInsights(Parcel parcel) {
        super(parcel);
        siteID = parcel.readString();
        siteName = parcel.readString();
    }

    // -------------------------------------------------------------------------------------------
    // endregion
    // -------------------------------------------------------------------------------------------

    // -------------------------------------------------------------------------------------------
    // region Public Methods
    // -------------------------------------------------------------------------------------------

    public String getSiteID() {
        return siteID;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The parent's fields are written first to match super(parcel) in the constructor. A new
        // field must be appended here and read at the same position there, or every later read
        // gets the wrong value.
        super.writeToParcel(parcel, flags);
        parcel.writeString(siteID);
        parcel.writeString(siteName);
    }

    // -------------------------------------------------------------------------------------------
    // endregion
    // -------------------------------------------------------------------------------------------

}
