/*
 * Opens a session for a user id with a long permissions value and an auto-commit flag, and returns
 * a NumberInfo.
 */
package app.ui.callbacks;

import app.contact.NumberInfo;

public interface SessionFactory {
        NumberInfo openSession(String userId, long permissions, boolean autoCommit);
    }
