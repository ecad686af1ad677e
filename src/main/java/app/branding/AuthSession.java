package app.branding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subscription type of an identity, chosen when the identity is set up. Each type has the
 * description that the subscription-type picker shows.
 */
public enum AuthSession {
    FREE("Free");

    private final String description;

    AuthSession(String description) {
        this.description = description;
    }

    public String getName() {
        return description;
    }

    public static List<AuthSession> getAll() {
        return Arrays.asList(values());
    }

    public static List<String> getDescriptions() {
        List<String> descriptions = new ArrayList<String>();
        for (AuthSession type : values()) {
            descriptions.add(type.description);
        }
        return descriptions;
    }

    /**
     * The type with this description, or null when none has it.
     */
    public static AuthSession fromDescription(String description) {
        for (AuthSession type : values()) {
            if (type.description.equals(description)) {
                return type;
            }
        }
        return null;
    }
}
