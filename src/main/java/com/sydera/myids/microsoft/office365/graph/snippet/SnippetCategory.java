/*
 * Pairs a section title with the Retrofit service its snippets call. The single category builds a
 * PeopleApi service from AppModule's shared client when the class is first loaded.
 */
package com.sydera.myids.microsoft.office365.graph.snippet;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.microsoft.office365.graph.inject.AppModule;

import app.auth.PeopleApi;

/**
 * 保存某些接口的组分类。
 */
public class SnippetCategory<T> {

    // 用户.
    static final SnippetCategory<PeopleApi> meSnippetCategory = new SnippetCategory<>(R.string.section_me, create(PeopleApi.class));

    final String mSection;
    final T mService;

    SnippetCategory(final int section, T graphService) {
        // Resolved through the application instance, so this class must not load before the
        // application exists.
        mSection = MyIDsApplication.getInstance().getString(section);
        mService = graphService;
    }

    private static <T> T create(Class<T> clazz) {
        return AppModule.getClient().create(clazz);
    }
}
