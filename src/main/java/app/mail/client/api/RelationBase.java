package app.mail.client.api;

import jakarta.mail.Flags;
import jakarta.mail.MessagingException;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * One message of a mailbox: either a message the server holds (it has a UID), or a new message
 * built with MailFolder.newMessage that goes to the server when MailFolder.setFlags appends it.
 * Flag changes on a server message go to the server at once; UNHEARD stays on this copy.
 */
public class RelationBase {

    private final MimeMessage message;
    /** The complete message, loaded by a BODY fetch; read instead of the server copy. */
    private MimeMessage loaded;
    private final Set<FlagType> localFlags = EnumSet.noneOf(FlagType.class);

    RelationBase(MimeMessage message) {
        this.message = message;
    }

    MimeMessage getMailMessage() {
        return message;
    }

    boolean isOnServer() {
        return message.getFolder() != null;
    }

    void load() throws MessagingException {
        loaded = new MimeMessage(message);
    }

    private MimeMessage content() {
        return loaded != null ? loaded : message;
    }

    /** The server's UID of the message, or null for a message not yet appended. */
    public String getUid() {
        try {
            if (isOnServer()) {
                return String.valueOf(((UIDFolder) message.getFolder()).getUID(message));
            }
        } catch (MessagingException e) {
            throw new IllegalStateException("Cannot read UID", e);
        }
        return null;
    }

    public String getMessageId() throws ImportTracker {
        try {
            return content().getMessageID();
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot read Message-ID", e);
        }
    }

    public Date getSentDate() throws ImportTracker {
        try {
            return content().getSentDate();
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot read sent date", e);
        }
    }

    /** The values of the header; an empty array when the message has no such header. */
    public String[] getHeader(String name) throws ImportTracker {
        try {
            String[] values = content().getHeader(name);
            return values != null ? values : new String[0];
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot read header " + name, e);
        }
    }

    public void addHeader(String name, String value) throws ImportTracker {
        try {
            message.addHeader(name, value);
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot add header " + name, e);
        }
    }

    /** The body: a Multipart for a multipart message, else the library's content object. */
    public Object getContent() throws ImportTracker {
        try {
            Object content = content().getContent();
            if (content instanceof jakarta.mail.Multipart) {
                return new Multipart((jakarta.mail.Multipart) content);
            }
            return content;
        } catch (Exception e) {
            throw new ImportTracker("Cannot read content", e);
        }
    }

    public void setContent(Multipart multipart) throws ImportTracker {
        try {
            message.setContent(multipart.multipart);
            message.saveChanges();
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot set content", e);
        }
    }

    /** The flags set on the message, in the order of FlagType. */
    public FlagType[] getFlags() {
        Flags flags;
        try {
            flags = message.getFlags();
        } catch (Exception e) {
            flags = new Flags();
        }
        List<FlagType> set = new ArrayList<FlagType>();
        for (FlagType type : FlagType.values()) {
            if (localFlags.contains(type) || type.isSetIn(flags)) {
                set.add(type);
            }
        }
        return set.toArray(new FlagType[0]);
    }

    public void setFlag(FlagType type, boolean value) throws ImportTracker {
        setFlags(new FlagType[] { type }, value);
    }

    public void setFlags(FlagType[] types, boolean value) throws ImportTracker {
        for (FlagType type : types) {
            Flags flags = type.toImapFlags();
            if (flags == null) {
                if (value) {
                    localFlags.add(type);
                } else {
                    localFlags.remove(type);
                }
                continue;
            }
            try {
                // A server message's flags are stored on the server at once; a new message keeps
                // them until it is appended.
                message.setFlags(flags, value);
            } catch (Exception e) {
                throw new ImportTracker("Cannot set flag " + type, e);
            }
        }
    }

    @Override
    public String toString() {
        return "RelationBase[uid=" + getUid() + "]";
    }
}
