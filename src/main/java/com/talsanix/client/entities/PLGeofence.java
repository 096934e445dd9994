/*
 * Carries a geofence's identifier, owning placer id, name and string custom data between Android
 * components as a Parcelable. Code that builds one by hand must supply a non-empty placer id.
 * writeToParcel and the Parcel constructor must keep the same four-field order.
 */
package com.talsanix.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class PLGeofence implements Parcelable {

    String geofenceId;
    String placerId;
    String name;
    HashMap<String, String> customData;

    /**
     * Skips the placer id check of the public constructor and takes whatever the Parcel holds.
     * customData comes back through Java serialization and is cast unchecked to a HashMap.
     */
    protected PLGeofence(Parcel in) {
        geofenceId = in.readString();
        placerId = in.readString();
        name = in.readString();
        customData = (HashMap<String, String>) in.readSerializable();
    }

    /**
     * Throws for a null or empty placer id. The other fields stay null until their setters run.
     */
    public PLGeofence(String placerId) throws Exception{
        if(placerId == null || placerId.isEmpty()){
            throw new Exception("PLGeofence: missing placer id");
        }
        this.placerId = placerId;
    }

    public static final Creator<PLGeofence> CREATOR = new Creator<PLGeofence>() {
        @Override
        public PLGeofence createFromParcel(Parcel in) {
            return new PLGeofence(in);
        }

        @Override
        public PLGeofence[] newArray(int size) {
            return new PLGeofence[size];
        }
    };

    public HashMap<String, String> getCustomData() {
        return customData;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public String getName() {
        return name;
    }

    public String getPlacerId() {
        return placerId;
    }

    public void setCustomData(HashMap<String, String> customData) {
        this.customData = customData;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(geofenceId);
        dest.writeString(placerId);
        dest.writeString(name);
        dest.writeSerializable(customData);
    }
}
