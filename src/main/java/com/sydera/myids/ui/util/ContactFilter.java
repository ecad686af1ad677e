package com.sydera.myids.ui.util;

/**
 * Callbacks of the contact search filters.
 */
public final class ContactFilter {

    private ContactFilter() {
    }

    /** Told when the user starts a search in a contacts list. */
    public interface SearchStartListener {
        void onSearchStarted();
    }
}
