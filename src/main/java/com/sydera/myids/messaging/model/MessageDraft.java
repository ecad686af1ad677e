package com.sydera.myids.messaging.model;

import android.net.Uri;

import com.sydera.myids.messaging.sync.SyncRecord;

/**
 * A draft whose title, summary and extra live only in memory. canDelete and bindCurrent both
 * return false, so it is never inserted or filled from a cursor.
 */
public class MessageDraft extends SyncRecord {
    private String title;
    private String summary;
    private String extra;
    public MessageDraft(Uri uri) {
        super(uri);
    }
    @Override
    protected boolean canDelete() {
        return false;
    }
    @Override
    protected boolean bindCurrent() {
        return false;
    }

    public String getExtra() {
        return extra;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
