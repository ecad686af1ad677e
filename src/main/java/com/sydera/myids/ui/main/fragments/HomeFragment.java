/*
 * Base fragment that keeps a text filter and stops voicemail playback when paused. consumeFilter
 * clears any pending filter on create, and applyFilter stores new text and blanks the "filter"
 * argument when the text is empty. onSearchStateChanged and onFilterCleared are empty hooks for
 * subclasses. filterEnabled, popupMenu and the player are static, so every instance shares them.
 */
package com.sydera.myids.ui.main.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;

import com.microsoft.intune.mam.client.app.MAMFragment;

import app.log.SecureLog;
import app.voicemail.MediaPlayerUtil;

public class HomeFragment extends MAMFragment {
    private static final String TAG = "HomeFragment";
    protected String filterText;
    public static boolean filterEnabled;
    public static PopupMenu popupMenu;
    private static MediaPlayerUtil player = MediaPlayerUtil.getInstance();

    /**
     * Returns true only if a non-blank filter was pending: "  a " gives true, "   " gives false,
     * and null gives false without calling applyFilter.
     */
    protected boolean consumeFilter() {
        boolean filtered = false;
        if (filterText != null) {
            filtered = !filterText.trim().isEmpty();
            filterText = "";
            applyFilter("");
        }
        return filtered;
    }

    public void onSearchStateChanged(boolean open, boolean submitted) {
    }

    /**
     * Trims the stored filter in place; null or "" is returned unchanged.
     */
    protected String currentFilter() {
        if (!TextUtils.isEmpty(filterText)) {
            filterText = filterText.trim();
        }
        return filterText;
    }

    protected void applyFilter(String innerFilterText) {
        this.filterText = innerFilterText;

        SecureLog.infoStrict(TAG, "onFilterResults(): ");
        SecureLog.infoStrict(TAG, "onFilterResults(): "+innerFilterText);

        // Requires arguments to have been set, since an empty filter writes into them; this also
        // runs from onMAMCreate whenever filterText is non-null.
        if (TextUtils.isEmpty(innerFilterText)) {
            Bundle args = getArguments();
            args.putString("filter", "");
        }
    }

    public void onFilterCleared() {}

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        consumeFilter();
    }

    @Nullable
    @Override
    public View onMAMCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return super.onMAMCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onMAMPause() {
        // The shared MediaPlayer is stopped and the util reset; any exception, including one from
        // super, is logged so pausing continues.
        try {
            super.onMAMPause();
            MediaPlayer mediaPlayer = MediaPlayerUtil.player;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                player.reset();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onPause() exception: " + e.getMessage());
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
    }
}
