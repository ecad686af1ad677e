package app.contacts.provider;

/**
 * Specifies contacts synchronization mode.
 */
public enum SyncMode {
    /**
     * Default mode.
     */
    Default(0),
    /**
     * Local to Exchange overwrite mode.
     */
    LocalToExchangeOverwrite(1),
    /**
     * Synchronization mode.
     */
    Sync(2),
    /**
     * Exchange to local overwrite mode.
     */
    ExchangeToLocalOverwrite(3),
    /**
     * Initial synchronization mode.
     */
    InitialSync(4);

    /**
     * Values run from 0 to 4. A new constant also needs a case in fromValue, or its value maps
     * back to Default.
     */
    private final int value;

    SyncMode(final int value) {
        this.value = value;
    }

    /**
     * Specifies the numeric value associated with an {@link SyncMode} enumeration item.
     *
     * @return The value associated with an {@link SyncMode} enumeration item.
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Gets the {@link SyncMode} corresponding to the value.
     * <p/>
     * Returns {@link #Default} if a valid {@link SyncMode} could not be created.
     *
     * @param value The value.
     *
     * @return The corresponding {@link SyncMode} enumeration item.
     */
    public static SyncMode fromValue(final int value) {
        SyncMode mode;
        // The value 0 has no case of its own. It reaches Default through the default branch, like
        // unknown values such as -1 or 5.
        switch (value) {
            case 1:
                mode = LocalToExchangeOverwrite;
                break;
            case 2:
                mode = Sync;
                break;
            case 3:
                mode = ExchangeToLocalOverwrite;
                break;
            case 4:
                mode = InitialSync;
                break;
            default:
                mode = Default;
                break;
        }
        return mode;
    }
}
