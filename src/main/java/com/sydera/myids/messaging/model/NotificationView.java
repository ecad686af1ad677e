/*
 * Points content queries at the notification view and builds its identity filter. The no-argument
 * constructor uses the provider's notification view URI, and the Uri constructor accepts any other
 * URI.
 */
package com.sydera.myids.messaging.model;

import android.net.Uri;

import com.sydera.myids.messaging.provider.MessagesContentProvider;
import com.sydera.myids.util.ContentContainer;

/**
 * Read-only view of notifications. canDelete always refuses, and bindCurrent accepts every row.
 */
public class NotificationView extends ContentContainer {
    private final String viewName = "NotificationView";
    public NotificationView() {
        super(MessagesContentProvider.MessageUris.notificationViewUri);
    }

    @Override
    protected boolean canDelete() {
        return false;
    }

    @Override
    protected boolean bindCurrent() {
        return true;
    }

    public String identityWhere(long identityId) {
        // Ids of 0 or below give null instead of filter text; for example, 5 gives identity_id=5.
        if (identityId > 0)
            return "identity_id=" + identityId;
        return null;
    }

    public NotificationView(Uri uri) {
        super(uri);
    }
}
