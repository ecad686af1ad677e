/*
 * Query and sort key start null; ascending defaults to true.
 */
package app.contacts.events;

/**
 * List filter criteria.
 */
public class FilterOptions {
    public String query = null;
    public String sortKey = null;
    public boolean ascending = true;
}
