/*
 * Mutable call settings bundle with auto-dial and secure flags plus token, server, user and region
 * strings.
 */
package app.contacts.events;

public class CallSettings {
    public boolean autoDial;
    public String token;
    public String server;
    public String user;
    public String region;
    public boolean secure;
}
