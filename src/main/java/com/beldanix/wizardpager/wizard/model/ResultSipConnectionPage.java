package com.beldanix.wizardpager.wizard.model;

import android.os.Bundle;

/**
 * The SIP connection test page: its title and the data its fragment fills in (the "internet"
 * and "registration" lines). Each change is handed to the listener given by the host.
 */
public class ResultSipConnectionPage {

    private final String mTitle;
    private final Bundle mData = new Bundle();
    private final Runnable mOnDataChanged;

    public ResultSipConnectionPage(String title, Runnable onDataChanged) {
        mTitle = title;
        mOnDataChanged = onDataChanged;
    }

    public String getTitle() {
        return mTitle;
    }

    public Bundle getData() {
        return mData;
    }

    public void notifyDataChanged() {
        mOnDataChanged.run();
    }
}
