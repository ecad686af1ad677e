package app.auth;

public class AuthConstants {
    /* Azure AD v2 Configs */
    // Same setting as AppModule.BASE_URL: the system property "graph.base.url" points it elsewhere.
    public static final String GRAPH_URL = System.getProperty("graph.base.url", "https://graph.microsoft.com");
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * Requested at sign-in and token acquisition. Contacts.ReadWrite and People.Read cover the
     * PeopleApi calls.
     */
    public static final String[] SCOPES = {"openid", "profile", "User.Read", "Contacts.ReadWrite", "People.Read"};

    public static final int HTTP_UNAUTHORIZED = 401;

    public static final String RESIGNIN_ACTION = "resignin";
    public static final String SEARCH_KEY = "searchKey";
}
