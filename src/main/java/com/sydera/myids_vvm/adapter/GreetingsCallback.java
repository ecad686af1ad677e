/*
 * Declares two callbacks an implementer uses to receive a Cursor or a ProviderRecord.
 */
package com.sydera.myids_vvm.adapter;

import android.database.Cursor;

import com.sydera.branding.provider.ProviderRecord;

public interface GreetingsCallback {

    public void handleCursor(Cursor cursor);

    public void handleProvider(ProviderRecord provider);



}
