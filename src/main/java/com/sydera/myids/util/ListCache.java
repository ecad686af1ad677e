/*
 * Holds one shared list; resetList swaps in a fresh empty list and returns it.
 */
package com.sydera.myids.util;

import app.contact.ContactAvatarHelper;

import java.util.ArrayList;

public class ListCache {
    private static ArrayList<ContactAvatarHelper> items;

    public static ArrayList<ContactAvatarHelper> resetList() {
        items = new ArrayList<>();
        return items;
    }
}
