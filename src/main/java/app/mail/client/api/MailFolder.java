package app.mail.client.api;

import jakarta.mail.FetchProfile.Item;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import org.eclipse.angus.mail.iap.ProtocolException;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.protocol.IMAPProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * One mailbox of the IMAP store. A folder stays open once opened, until close().
 */
public class MailFolder {

    public enum OpenMode {
        READ_WRITE
    }

    /** Hears each message that a call of this folder has retrieved, copied or removed. */
    public interface Callback {
        void onMessage(RelationBase message);
    }

    private final MailStore store;
    private final Folder folder;

    MailFolder(MailStore store, Folder folder) {
        this.store = store;
        this.folder = folder;
    }

    public String getName() {
        return folder.getFullName();
    }

    /** Opens (selects) the mailbox; an open folder is left as it is. */
    public void open(OpenMode mode, Callback callback) throws ImportTracker {
        try {
            if (!folder.isOpen()) {
                folder.open(Folder.READ_WRITE);
            }
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot open " + getName(), e);
        }
    }

    /** Closes the mailbox; the server removes the messages flagged DELETED (IMAP CLOSE). */
    public void close() throws ImportTracker {
        try {
            if (folder.isOpen()) {
                folder.close(true);
            }
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot close " + getName(), e);
        }
    }

    /** The message with this UID, or null when the mailbox holds none. */
    public RelationBase getMessage(String uid) throws ImportTracker {
        try {
            Message message = ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
            return message != null ? new RelationBase((MimeMessage) message) : null;
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot get message " + uid, e);
        }
    }

    /**
     * The messages of the open mailbox, oldest first. Messages flagged DELETED are waiting to be
     * removed and are left out.
     */
    public RelationBase[] getMessages(Callback callback) throws ImportTracker {
        try {
            // A NOOP first, so messages that reached the mailbox since it was opened are counted.
            ((IMAPFolder) folder).doCommand(new IMAPFolder.ProtocolCommand() {
                public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                    protocol.noop();
                    return null;
                }
            });
            Message[] messages = folder.getMessages();
            jakarta.mail.FetchProfile profile = new jakarta.mail.FetchProfile();
            profile.add(UIDFolder.FetchProfileItem.UID);
            profile.add(Item.FLAGS);
            folder.fetch(messages, profile);
            List<RelationBase> list = new ArrayList<RelationBase>();
            for (Message message : messages) {
                if (message.isSet(Flags.Flag.DELETED)) {
                    continue;
                }
                RelationBase relation = new RelationBase((MimeMessage) message);
                list.add(relation);
                if (callback != null) {
                    callback.onMessage(relation);
                }
            }
            return list.toArray(new RelationBase[0]);
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot list messages of " + getName(), e);
        }
    }

    /** Loads what the profile names for each message, in one request a kind. */
    public void fetch(RelationBase[] messages, FetchProfile profile, Callback callback) throws ImportTracker {
        try {
            Message[] mailMessages = toMailMessages(messages);
            jakarta.mail.FetchProfile mailProfile = new jakarta.mail.FetchProfile();
            mailProfile.add(UIDFolder.FetchProfileItem.UID);
            if (profile.contains(FetchProfile.Item.ENVELOPE)) {
                mailProfile.add(Item.ENVELOPE);
                mailProfile.add(IMAPFolder.FetchProfileItem.HEADERS);
            }
            if (profile.contains(FetchProfile.Item.FLAGS)) {
                mailProfile.add(Item.FLAGS);
            }
            folder.fetch(mailMessages, mailProfile);
            boolean body = profile.contains(FetchProfile.Item.BODY) || profile.contains(FetchProfile.Item.BODY_SANE);
            for (RelationBase message : messages) {
                if (body) {
                    message.load();
                }
                if (callback != null) {
                    callback.onMessage(message);
                }
            }
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot fetch messages of " + getName(), e);
        }
    }

    /** A new, empty message for this mailbox; setFlags appends it. The uid is not used. */
    public RelationBase newMessage(String uid) {
        return new RelationBase(new MimeMessage(store.getSession()));
    }

    /**
     * Sets the flags on the messages. A new message (from newMessage) is appended to this
     * mailbox with the flags set.
     */
    public void setFlags(RelationBase[] messages, FlagType[] flags) throws ImportTracker {
        List<Message> append = new ArrayList<Message>();
        for (RelationBase message : messages) {
            message.setFlags(flags, true);
            if (!message.isOnServer()) {
                append.add(message.getMailMessage());
            }
        }
        if (!append.isEmpty()) {
            try {
                folder.appendMessages(append.toArray(new Message[0]));
            } catch (MessagingException e) {
                throw new ImportTracker("Cannot append to " + getName(), e);
            }
        }
    }

    /** Copies the messages of this (open) mailbox to the other mailbox. */
    public void copyMessages(RelationBase[] messages, MailFolder destination, Callback callback) throws ImportTracker {
        try {
            folder.copyMessages(toMailMessages(messages), destination.folder);
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot copy messages to " + destination.getName(), e);
        }
        if (callback != null) {
            for (RelationBase message : messages) {
                callback.onMessage(message);
            }
        }
    }

    /** Removes these messages, flagged DELETED, from the mailbox; other DELETED ones stay. */
    public void expunge(List<RelationBase> messages, Callback callback) throws ImportTracker {
        try {
            ((IMAPFolder) folder).expunge(toMailMessages(messages.toArray(new RelationBase[0])));
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot expunge messages of " + getName(), e);
        }
        if (callback != null) {
            for (RelationBase message : messages) {
                callback.onMessage(message);
            }
        }
    }

    private static Message[] toMailMessages(RelationBase[] messages) {
        Message[] mailMessages = new Message[messages.length];
        for (int i = 0; i < messages.length; i++) {
            mailMessages[i] = messages[i].getMailMessage();
        }
        return mailMessages;
    }
}
