/*
 * Checks a caller-supplied SQL sort order against an allow-list of sort keywords and known column
 * names. checkOrderByWhiteList splits the string on spaces, upper-cases each token, and lets
 * through empty tokens, all-digit tokens and tokens in the list built by getSortWhiteList. The
 * first unknown token makes the whole result null. The list is rebuilt from the helpers' column
 * arrays on every non-empty call, so new columns are picked up with no cache to refresh.
 */
package com.sydera.myids.provider;

import android.text.TextUtils;

import app.log.SecureLog;

import java.util.ArrayList;

public class ContentProviderUtil {

    public static final String TAG = "ContentProviderUtil";

    /**
     * Builds the list of keywords and column names that may appear in a sort order.
     */
    private static ArrayList<String> getSortWhiteList() {
        ArrayList<String> tWhiteList = new ArrayList<String>();

        String[] tSortKeywords = {"ORDER", "BY", "COLLATE", "NOCASE", "DESC", "LIMIT", "ASC", "LOCALIZED"};
        for (int i=0; i<tSortKeywords.length; i++) {
            tWhiteList.add(tSortKeywords[i]);
        }
        // Every entry is stored upper-case so it can match the upper-cased tokens; this name is
        // listed beside the projection columns below.
        tWhiteList.add("display_name_alt".toUpperCase());


        // A column name used by several tables is added once per table; the duplicates do not
        // affect the contains() lookup.
        String[] tContactsColumns = ContactsDBHelper.ContactDataProjections.CONTACT_DATA_PROJECTION;
        for (int i=0; i<tContactsColumns.length; i++) {
            tWhiteList.add(tContactsColumns[i].toUpperCase());
        }


        String[] tCallColumns = CallsDBHelper.CallProjections.CALLS_PROJECTION;
        for (int i=0; i<tCallColumns.length; i++) {
            tWhiteList.add(tCallColumns[i].toUpperCase());
        }


        String[] tCallGroupsColumns = CallsDBHelper.CallProjections.CALL_GROUPS_PROJECTION;
        for (int i=0; i<tCallGroupsColumns.length; i++) {
            tWhiteList.add(tCallGroupsColumns[i].toUpperCase());
        }


        String[] tIdentitiesColumns = IdentitiesDbHelper.IdentityColumns.COLUMN_NAMES;
        for (int i=0; i<tIdentitiesColumns.length; i++) {
            tWhiteList.add(tIdentitiesColumns[i].toUpperCase());
        }


        String[] tGeoColumns = GeoServerDBHelper.Columns.COLUMNS;
        for (int i=0; i<tGeoColumns.length; i++) {
            tWhiteList.add(tGeoColumns[i].toUpperCase());
        }


        String[] tRelationshipsColumns = RelationshipsDBHelper.RelationshipsProjection.COLUMNS;
        for (int i=0; i<tRelationshipsColumns.length; i++) {
            tWhiteList.add(tRelationshipsColumns[i].toUpperCase());
        }


        String[] tSchedulesColumns = SchedulesDBHelper.SchedulesProjection.COLUMNS;
        for (int i=0; i<tSchedulesColumns.length; i++) {
            tWhiteList.add(tSchedulesColumns[i].toUpperCase());
        }


        return tWhiteList;

    } // End of: private static ArrayList<String> getSortWhiteList()


    public static String checkOrderByWhiteList(String rOrderBy) {

        if (TextUtils.isEmpty(rOrderBy)) {
            rOrderBy = null;
        } else {
            ArrayList<String> tWhiteList = getSortWhiteList();

            // Only single spaces separate tokens, so "name,_id" or a tab stays inside one token,
            // which is not listed and rejects the order. Double spaces produce empty tokens, which
            // are skipped below.
            String[] tSortItems = rOrderBy.split(" ");
            for (int i=0; i<tSortItems.length; i++) {
                if (TextUtils.isEmpty(tSortItems[i])) {
                    // Empty sort item, skip it.
                } else {
                    String tUserSortItem = tSortItems[i].toUpperCase();
                    if (TextUtils.isEmpty(tUserSortItem)) {
                        // Empty sort item, skip it.
                    } else if (TextUtils.isDigitsOnly(tUserSortItem)) {
                        // Numeric items are allowed.
                    } else {
                        if (tWhiteList.contains(tUserSortItem)) {
                            // Known keyword or column.
                        } else {
                            SecureLog.error(TAG, "checkOrderByWithWhiteList() - SortOrder Entry NOT found: " + tUserSortItem);
                            // One unknown token rejects the entire order rather than dropping that
                            // token. For example "name DESC;" fails on "DESC;".
                            rOrderBy = null;
                            break;
                        } // End of: if (tWhiteList.contains(tUserSortItem))
                    } // End of: if (TextUtils.isEmpty(tUserSortItem))
                } // End of: if (TextUtils.isEmpty(tSortItems[i]))
            } // End of: for (int i=0; i<tSortItems.length; i++)
        } // End of: if (TextUtils.isEmpty(rOrderBy))


        // An accepted string is returned as given, in its original case; empty input yields null.
        return rOrderBy;

    } // End of: public static String checkOrderByWhiteList(String rOrderBy)

}
