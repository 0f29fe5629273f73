package com.pa.calllog.tracker.model;

import android.net.Uri;

import com.pa.calllog.tracker.util.CallLogUtils;

/**
 * A contact matched to a phone number. The contact's uri also serves as its photo uri.
 */
public class ContactInfo {
    private long contactId;
    private String name;
    private String number;
    private Uri contactUri;
    private int type;

    public long getContactId() {
        return contactId;
    }

    public void setId(long contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Uri getContactUri() {
        return contactUri;
    }

    public Uri getPhotoUri() {
        return contactUri;
    }

    public void setUri(Uri contactUri) {
        this.contactUri = contactUri;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The phone type as the label shown to the user, e.g. "Mobile".
     */
    public String getNumberType() {
        return CallLogUtils.getPhoneTypeLabel(String.valueOf(type));
    }
}
