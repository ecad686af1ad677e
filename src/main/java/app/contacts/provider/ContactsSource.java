package app.contacts.provider;

import com.sydera.myids.ui.setting.SettingItem;

/**
 * Contacts sources.
 */
public enum ContactsSource {
    /**
     * Unknown source.
     */
    Unknown(-1, "Unknown"),
    /**
     * Contacts provider.
     */
    Movius(0, "Movius"),
    /**
     * Native contacts provider.
     */
    Native(1, "Native"),
    /**
     * Exchange contacts provider.
     */
    Exchange(2, "Exchange");

    /**
     * Codes run from -1 (Unknown) to 2 (Exchange). Labels match the strings that fromName accepts.
     */
    private final int code;
    private final String label;

    ContactsSource(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Creates the {@link ContactsSource} type from its {@link SettingItem} representation.
     *
     * @param setting The setting item specifying contacts source.
     *
     * @return The corresponding {@link ContactsSource} type.
     */
    public static ContactsSource fromSetting(SettingItem setting) {
        // A null setting throws NullPointerException, since the switch is on an enum. Any other
        // setting maps to Unknown.
        switch (setting) {
            case IdentityContactsUseMovius:
                return Movius;
            case IdentityContactsUseNative:
                return Native;
            case IdentityContactsUseExchange:
                return Exchange;
        }
        return Unknown;
    }

    /**
     * Creates the {@link ContactsSource} type from its code representation.
     *
     * @param code The contacts source code.
     *
     * @return The corresponding {@link ContactsSource} type.
     */
    public static ContactsSource fromCode(int code) {
        // Any code outside 0 to 2, including Unknown's own -1, falls through to Unknown.
        if (Movius.getCode() == code)
            return Movius;
        if (Native.getCode() == code)
            return Native;
        if (Exchange.getCode() == code)
            return Exchange;
        return Unknown;
    }

    /**
     * Creates the {@link ContactsSource} type from its name representation.
     *
     * @param name The contacts source name.
     *
     * @return The corresponding {@link ContactsSource} type.
     */
    public static ContactsSource fromName(final String name) {
        // The match is case-sensitive, and a null name throws NullPointerException. Both "Unknown"
        // and "movius" reach the fallback and return Unknown.
        switch (name) {
            case "Movius":
                return Movius;
            case "Native":
                return Native;
            case "Exchange":
                return Exchange;
        }
        return Unknown;
    }

    /**
     * Gets the contacts source name for the {@link ContactsSource} code representation.
     *
     * @param code The contacts source code.
     *
     * @return The corresponding contacts source name.
     */
    public static String nameForCode(int code) {
        // Gives the same result as fromCode(code).getName(), so an unrecognised code yields
        // "Unknown".
        if (Movius.getCode() == code)
            return Movius.getName();
        if (Native.getCode() == code)
            return Native.getName();
        if (Exchange.getCode() == code)
            return Exchange.getName();
        return Unknown.getName();
    }

    /**
     * Gets the {@link SettingItem} type corresponding to the specified code.
     *
     * @param code The contacts source code.
     *
     * @return The corresponding setting item.
     */
    public static SettingItem settingForCode(int code) {
        // Unlike fromCode, every code other than 1 and 2 maps to the Movius setting. For example,
        // settingForCode(-1) is IdentityContactsUseMovius, and fromSetting of that result is
        // Movius, not Unknown.
        if (code == Native.getCode())
            return SettingItem.IdentityContactsUseNative;
        if (code == Exchange.getCode())
            return SettingItem.IdentityContactsUseExchange;
        return SettingItem.IdentityContactsUseMovius;
    }

    /**
     * Gets the code associated with the {@link ContactsSource} type.
     *
     * @return The code associated with the {@link ContactsSource} type.
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the name associated with the {@link ContactsSource} type.
     *
     * @return The name associated with the {@link ContactsSource} type.
     */
    public String getName() {
        return label;
    }
}
