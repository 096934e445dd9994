/*
 * Records that a geofence was entered or exited, with the time it happened, and passes that
 * between components as a Parcelable. The public constructor accepts only the two type constants
 * and a non-null geofence. The Parcel constructor and writeToParcel must keep the same order:
 * type, timestamp, geofence.
 */
package com.talsanix.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Enter or exit event of a geofence.
 */
public class PLTriggerEvent implements Parcelable {

    public static final int TYPE_ENTER = 0;
    public static final int TYPE_EXIT = 1;


    private int type;
    private long timestamp;
    private PLGeofence plGeofence;

    public PLTriggerEvent(int type, long timestamp, PLGeofence plGeofence) throws Exception {
        if (type != TYPE_ENTER && type != TYPE_EXIT) {
            throw new Exception("invalid event type");
        }
        if (plGeofence == null) {
            throw new Exception("plGeofence is null");
        }

        this.type = type;
        this.timestamp = timestamp;
        this.plGeofence = plGeofence;
    }

    /**
     * The geofence is restored with PLGeofence's class loader so that its CREATOR can be found.
     * Values are taken as written, without the public constructor's checks.
     */
    protected PLTriggerEvent(Parcel in) {
        type = in.readInt();
        timestamp = in.readLong();
        plGeofence = in.readParcelable(PLGeofence.class.getClassLoader());
    }

    public static final Creator<PLTriggerEvent> CREATOR = new Creator<PLTriggerEvent>() {
        @Override
        public PLTriggerEvent createFromParcel(Parcel in) {
            return new PLTriggerEvent(in);
        }

        @Override
        public PLTriggerEvent[] newArray(int size) {
            return new PLTriggerEvent[size];
        }
    };

    public PLGeofence getPlGeofence() {
        return plGeofence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public void setPlGeofence(PLGeofence plGeofence) {
        this.plGeofence = plGeofence;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Stores any int, with no check against TYPE_ENTER or TYPE_EXIT.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(timestamp);
        // writeParcelable records the geofence's class name before its fields; readParcelable uses
        // that name to pick the creator.
        dest.writeParcelable(plGeofence, flags);
    }
}
