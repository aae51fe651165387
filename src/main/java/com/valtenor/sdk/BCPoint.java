/*
 * A mutable two-coordinate point that travels in a Parcel as x and then y.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A position on a site map, in the map's own x and y units.
 */
public class BCPoint implements Parcelable {

    public static final Parcelable.Creator<BCPoint> CREATOR = new Parcelable.Creator<BCPoint>() {
        @Override
        public BCPoint createFromParcel(Parcel in) {
            return new BCPoint(in);
        }

        @Override
        public BCPoint[] newArray(int size) {
            return new BCPoint[size];
        }
    };

    private double x;
    private double y;

    /**
     * A point made with no arguments sits at (0, 0), the default value of double fields.
     */
    public BCPoint() {
    }

    public BCPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Reads x, then y, the order writeToParcel writes them.
     */
    BCPoint(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
    }

    /**
     * Returns a new point with the same coordinates, so changing the copy leaves the original
     * unchanged.
     */
    public BCPoint copy() {
        return new BCPoint(x, y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * The setters change this point in place, and every holder of the same object sees the change.
     */
    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
    }
}
