/*
 * Lists the selection and online states an item can hold, including combined pairs.
 */
package app.contact;

public enum ItemStatus {
    NA, UNKNOWN, SELECTED, UNSELECTED, ONLINE, OFFLINE, ONLINE_SELECTED, OFFLINE_SELECTED
}
