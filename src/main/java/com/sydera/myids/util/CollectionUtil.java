package com.sydera.myids.util;

import java.util.Collection;

/**
 * Collection helpers for query arguments.
 */
public class CollectionUtil {

    /**
     * The strings as an array in iteration order; empty for null.
     */
    public static String[] toStringArray(Collection<String> values) {
        if (values == null) {
            return new String[0];
        }
        return values.toArray(new String[0]);
    }
}
