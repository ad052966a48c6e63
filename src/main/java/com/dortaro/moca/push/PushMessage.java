/*
 * Holds one push message's fields, read from a GCM data Bundle through the PushConstants keys, and
 * lets it travel in Intents as a Parcelable. The Parcel constructor and writeToParcel must list
 * the nine fields in the same order, since a Parcel is read back by position. The is... checks
 * treat a null or empty string as absent.
 */
package com.dortaro.moca.push;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A MOCA push message, read from the data of a GCM message.
 */
public class PushMessage implements Parcelable, PushConstants {
    private final String canonicalPushId;
    private final long expiry;
    private final String segmentId;
    private final String command;
    private final String action;
    private final String alert;
    private final String title;
    private final String subject;
    private final String category;

    public PushMessage(Bundle data) {
        canonicalPushId = data.getString(KEY_CANONICAL_ID);
        // A missing expiry key yields the default "0", and a non-numeric value such as "soon" is
        // caught and left at 0; both mean the message never expires.
        long exp = 0;
        try {
            exp = Long.parseLong(data.getString(KEY_EXPIRY, "0"));
        } catch (NumberFormatException e) {
            // no expiry
        }
        expiry = exp;
        segmentId = data.getString(KEY_SEGMENT);
        command = data.getString(KEY_COMMAND);
        action = data.getString(KEY_ACTION);
        alert = data.getString(KEY_ALERT);
        title = data.getString(KEY_TITLE);
        subject = data.getString(KEY_SUBJECT);
        category = data.getString(KEY_CATEGORY);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value.
     */
    private PushMessage(Parcel in) {
        canonicalPushId = in.readString();
        expiry = in.readLong();
        segmentId = in.readString();
        command = in.readString();
        action = in.readString();
        alert = in.readString();
        title = in.readString();
        subject = in.readString();
        category = in.readString();
    }

    public String getCanonicalPushId() {
        return canonicalPushId;
    }

    /**
     * The expiry is a time in milliseconds since the epoch; 0 means none.
     */
    public boolean isExpired() {
        // Expired only when an expiry is set and already passed: with expiry 1000 and a clock at
        // 2000 this returns true, while 0 or a negative expiry never expires.
        return expiry > 0 && expiry < System.currentTimeMillis();
    }

    public String getSegmentId() {
        return segmentId;
    }

    public boolean isCommand() {
        return command != null && !command.isEmpty();
    }

    public String getCommand() {
        return command;
    }

    public boolean isCustomAction() {
        return action != null && !action.isEmpty();
    }

    public String getAction() {
        return action;
    }

    public boolean hasUserMessage() {
        return alert != null && !alert.isEmpty();
    }

    public String getAlert() {
        return alert;
    }

    public String getTitle() {
        return title;
    }

    public String getSubject() {
        return subject;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(canonicalPushId);
        dest.writeLong(expiry);
        dest.writeString(segmentId);
        dest.writeString(command);
        dest.writeString(action);
        dest.writeString(alert);
        dest.writeString(title);
        dest.writeString(subject);
        dest.writeString(category);
    }

    /**
     * Android recreates the message through this static CREATOR when unparcelling, so the field
     * must keep this name.
     */
    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
