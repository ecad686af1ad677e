package com.sydera.myids.microsoft.office365.graph.snippet;

import retrofit2.Callback;

/**
 * One Graph request kind. The service comes from the snippet's category; the overload that a
 * caller uses decides the request (plain, with a body object, or with a paging window). The GAL
 * search reads the filter that setFilter stored.
 */
public abstract class AbstractSnippet<Service, Result> {

    /**
     * Graph API version, the {version} segment of every PeopleApi path.
     */
    private static final String GRAPH_VERSION = "v1.0";

    public final Service mService;
    private String mFilter;

    /**
     * @param category   the category whose service this snippet calls
     * @param descArray  the string array that describes the snippet (null for the no-op entry)
     */
    public AbstractSnippet(SnippetCategory<Service> category, Integer descArray) {
        mService = category.mService;
    }

    public String getVersion() {
        return GRAPH_VERSION;
    }

    public String getFilter() {
        return mFilter;
    }

    public void setFilter(String filter) {
        mFilter = filter;
    }

    public abstract void request(Service service, Callback<Result> callback);

    public abstract void request(Service service, Callback<Result> callback, Object object);

    public abstract void request(Service service, Callback<Result> callback, String start, String end);
}
