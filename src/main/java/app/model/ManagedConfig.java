/*
 * Declares server address, organisation ID, copy-paste permission and config retrieval.
 */
package app.model;

public interface ManagedConfig {
    public String getServerIP();
    public String getOrgID();
    public Boolean isCopyPasteAllowed();
    public void retrieveAppConfig();
    public void retrieveRestrictions();
}
