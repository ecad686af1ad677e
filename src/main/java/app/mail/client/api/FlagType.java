package app.mail.client.api;

import jakarta.mail.Flags;

/**
 * Flags of a mailbox message. Each one but UNHEARD stands for a flag that the IMAP server keeps:
 * the system flags, and CNS_Greeting_On, the keyword that marks the active greeting of the
 * greetings mailbox. UNHEARD lives only on the client's copy of a message (a message the server
 * holds as not seen carries no flag at all).
 * The order is the order in which RelationBase.getFlags lists the flags of a message.
 */
public enum FlagType {
    UNHEARD(null, null),
    SEEN(Flags.Flag.SEEN, null),
    RECENT(Flags.Flag.RECENT, null),
    DELETED(Flags.Flag.DELETED, null),
    FLAGGED(Flags.Flag.FLAGGED, null),
    CNS_Greeting_On(null, "$CNS-Greeting-On");

    private final Flags.Flag systemFlag;
    private final String keyword;

    FlagType(Flags.Flag systemFlag, String keyword) {
        this.systemFlag = systemFlag;
        this.keyword = keyword;
    }

    /** The IMAP flags for this type, or null for a flag that the server does not keep. */
    Flags toImapFlags() {
        if (systemFlag != null) {
            return new Flags(systemFlag);
        }
        if (keyword != null) {
            return new Flags(keyword);
        }
        return null;
    }

    boolean isSetIn(Flags flags) {
        if (systemFlag != null) {
            return flags.contains(systemFlag);
        }
        return keyword != null && flags.contains(keyword);
    }
}
