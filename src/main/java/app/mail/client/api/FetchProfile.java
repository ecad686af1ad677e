package app.mail.client.api;

import java.util.EnumSet;
import java.util.Set;

/**
 * What MailFolder.fetch loads for each message: the envelope headers, the flags, or the whole
 * message with its body (BODY and BODY_SANE both load the complete message).
 */
public class FetchProfile {

    public enum Item {
        ENVELOPE,
        FLAGS,
        BODY,
        BODY_SANE
    }

    private final Set<Item> items = EnumSet.noneOf(Item.class);

    public void add(Item item) {
        items.add(item);
    }

    boolean contains(Item item) {
        return items.contains(item);
    }
}
