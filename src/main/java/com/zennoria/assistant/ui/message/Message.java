/*
 * Immutable chat entry made of a text and a flag telling whether the user wrote it. writeToParcel
 * and the Parcel constructor must keep the same field order, string first and then one byte;
 * otherwise restored messages read the wrong values.
 */
package com.zennoria.assistant.ui.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chat bubble. Parcelable so AssistantMainActivity can keep the list across a configuration
 * change.
 */
public class Message implements Parcelable {
    private final String text;
    private final boolean fromUser;

    public Message(String text, boolean fromUser) {
        this.text = text;
        this.fromUser = fromUser;
    }

    protected Message(Parcel in) {
        text = in.readString();
        // The boolean travels as a byte, 1 for user and 0 otherwise.
        fromUser = in.readByte() != 0;
    }

    /**
     * Android calls this to rebuild messages, and arrays of them, from a Parcel.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public String getText() {
        return text;
    }

    public boolean isFromUser() {
        return fromUser;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeByte((byte) (fromUser ? 1 : 0));
    }
}
