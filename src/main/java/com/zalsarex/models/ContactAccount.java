/*
 * Holds one account's name, type, description and icon, and writes the three strings to a Parcel
 * so the account can travel in fragment arguments. The Parcel constructor reads the strings back
 * in the order writeToParcel writes them, so the two must change together; after a round trip the
 * icon field is null.
 */
package com.zalsarex.models;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device account that contacts can be read from. A null type stands for all accounts. The icon
 * is not parcelled.
 */
public class ContactAccount implements Parcelable {
    private String name;
    private String type;
    private String description;
    private Drawable icon;

    public ContactAccount() {
    }

    /**
     * Reads in writeToParcel's order (name, type, description); reordering only one side would
     * silently swap the fields.
     */
    protected ContactAccount(Parcel in) {
        name = in.readString();
        type = in.readString();
        description = in.readString();
    }

    /**
     * Android looks this field up by the name CREATOR when unparcelling, for example when the
     * account is read back with getParcelable.
     */
    public static final Creator<ContactAccount> CREATOR = new Creator<ContactAccount>() {
        @Override
        public ContactAccount createFromParcel(Parcel in) {
            return new ContactAccount(in);
        }

        @Override
        public ContactAccount[] newArray(int size) {
            return new ContactAccount[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(description);
    }
}
