package com.sydera.myids.messaging.thread;

/**
 * The actions a thread-list row hands to its adapter. MessageThreadListAdapter implements it for
 * each bound row; the view holders call it from their click handlers.
 */
public interface ThreadActionListener {

    void toggleExpansion();

    void onViewMessage();

    void onTogglePlayback();

    void onAddContact();

    void onDeleteClick();

    void onViewContact();

    void onToggleSpeaker();

    void onOpenThread();

    void onCollapse();

    void onSelect();

    void onDialClick();

    void onDetailsClick();

    void onCallClick();

    void onAddToExistingContact();
}
