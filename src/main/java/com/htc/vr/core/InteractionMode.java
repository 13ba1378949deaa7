package com.htc.vr.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The interaction mode the runtime reports to the server, sent across the binder as its int value.
 */
public enum InteractionMode implements Parcelable {
    DEFAULT(0),
    GAZE(1),
    CONTROLLER(2),
    HAND(3);

    private final int mValue;

    InteractionMode(int value) {
        mValue = value;
    }

    /** Values the runtime does not know map to DEFAULT. */
    public static InteractionMode intToEnum(int value) {
        for (InteractionMode mode : values()) {
            if (mode.mValue == value) {
                return mode;
            }
        }
        return DEFAULT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mValue);
    }

    public static final Creator<InteractionMode> CREATOR = new Creator<InteractionMode>() {
        @Override
        public InteractionMode createFromParcel(Parcel in) {
            return intToEnum(in.readInt());
        }

        @Override
        public InteractionMode[] newArray(int size) {
            return new InteractionMode[size];
        }
    };
}
