/*
 * Flattens each snippet group into the one public ITEMS list when the class loads, keeping the
 * order of the groups and the order within each group.
 */
package com.sydera.myids.microsoft.office365.graph.snippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SnippetContent {

    /**
     * Snippets（片段）列表
     */
    public static final List<AbstractSnippet<?, ?>> ITEMS = new ArrayList<>();

    private static final AbstractSnippet<?, ?>[][] SNIPPETS = new AbstractSnippet[][]{
            MeSnippets.getMeSnippets(),
    };

    static {
        for (final AbstractSnippet<?, ?>[] snippets : SNIPPETS) {
            Collections.addAll(ITEMS, snippets);
        }
    }
}
