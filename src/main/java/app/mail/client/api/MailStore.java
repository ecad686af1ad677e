package app.mail.client.api;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.util.HashMap;
import java.util.Map;

/**
 * A connection to one account on an IMAP server (made by SessionFactory.openStore). getFolder
 * hands out one MailFolder a mailbox name, so a mailbox opened once stays open for later calls.
 */
public class MailStore {

    private final Session session;
    private final Store store;
    private final String user;
    private final String password;
    private final Map<String, MailFolder> folders = new HashMap<String, MailFolder>();

    public MailStore(Session session, Store store, String user, String password) {
        this.session = session;
        this.store = store;
        this.user = user;
        this.password = password;
    }

    Session getSession() {
        return session;
    }

    /** Logs in, unless the connection is up. */
    public synchronized void connectStore() throws ImportTracker {
        try {
            if (!store.isConnected()) {
                store.connect(user, password);
            }
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot connect to the mail server", e);
        }
    }

    public synchronized MailFolder getFolder(String name) throws ImportTracker {
        MailFolder folder = folders.get(name);
        if (folder == null) {
            connectStore();
            try {
                folder = new MailFolder(this, store.getFolder(name));
            } catch (MessagingException e) {
                throw new ImportTracker("Cannot get folder " + name, e);
            }
            folders.put(name, folder);
        }
        return folder;
    }

    /** Every mailbox of the account. */
    public MailFolder[] listFolders() throws ImportTracker {
        connectStore();
        try {
            Folder[] list = store.getDefaultFolder().list("*");
            MailFolder[] result = new MailFolder[list.length];
            for (int i = 0; i < list.length; i++) {
                result[i] = getFolder(list[i].getFullName());
            }
            return result;
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot list folders", e);
        }
    }
}
