/*
 * Builds SQL selection strings for listing and finding threads through the provider's
 * vvmThreadsUri. It binds no row data: bindCurrent succeeds without reading anything, and
 * canDelete always refuses. Each builder returns plain text with the values concatenated in.
 * buildMessageListSelection pages by message time and can add a text search across message, sender
 * and recipient columns.
 */
package com.sydera.myids.messaging.model;

import android.net.Uri;
import android.text.TextUtils;

import com.sydera.myids.messaging.provider.MessagesContentProvider;
import com.sydera.myids.util.ContentContainer;

import app.log.SecureLog;

public class ThreadListQuery extends ContentContainer
{
    public static final int PAGE_PADDING = 100;
    private final String logTag = "ThreadListWithVVM";

    public ThreadListQuery()
    {
        super(MessagesContentProvider.MessageUris.vvmThreadsUri);
    }

    public ThreadListQuery(Uri uri)
    {
        super(uri);
    }

    @Override
    protected boolean bindCurrent()
    {
        return true;
    }

    @Override
    protected boolean canDelete()
    {
        return false;
    }

    public String buildMessageListSelection(long lastLoadedTimestamp, int listSize, long identityId, String searchQuery)
    {
        // The limit is the list size plus 100, so a listSize of 30 gives a limit of 130.
        int limit = listSize + 100;
        String selection;
        // A null or empty search adds no clause. Otherwise the term is wrapped in wildcards and
        // matched against seven columns: the body and the sender and recipient number and name
        // fields.
        if (!TextUtils.isEmpty(searchQuery))
        {
            // Quotes are doubled so the search text stays inside the SQL string literals.
            String escapedQuery = searchQuery.replace("'", "''");
            selection = (new StringBuilder()).append("(msg_body like '%").append(escapedQuery).append("%' \n").append("or  msg_sender_e164_phone_number like '%").append(escapedQuery).append("%' ").append(" \n").append("or  msg_sender_phone_number like '%").append(escapedQuery).append("%'").append(" \n").append("or  msg_sender_display_name like '%").append(escapedQuery).append("%'").append(" \n").append("or  e164_phone_number like '%").append(escapedQuery).append("%' ").append(" \n").append("or  phone_number like '%").append(escapedQuery).append("%'").append(" \n").append("or  display_name like '%").append(escapedQuery).append("%')").toString();
        } else
        {
            selection = null;
        }
        String query;
        // A non-zero timestamp pages backwards, keeping rows whose msgcreated_on is before it.
        // Both branches keep only is_active=0 rows of the identity, add the search clause with
        // group by _id when a search is present, and end with the limit. For example, identity 3,
        // timestamp 0, listSize 30 and no search give "identity_id = 3 and is_active=0 limit 130".
        if (lastLoadedTimestamp != 0L)
        {
            query = (new StringBuilder()).append("identity_id = ").append(identityId).append(" and msgcreated_on < ").append(lastLoadedTimestamp).append(" and is_active=0").toString();
            if (!TextUtils.isEmpty(searchQuery))
            {
                query = (new StringBuilder()).append(query).append(" and ").append(selection).append(" group by _id ").toString();
            }
            query = (new StringBuilder()).append(query).append(" limit ").append(limit).toString();
        } else
        {
            query = (new StringBuilder()).append("identity_id = ").append(identityId).append(" and is_active=0").toString();
            if (!TextUtils.isEmpty(searchQuery))
            {
                query = (new StringBuilder()).append(query).append(" and ").append(selection).append(" group by _id ").toString();
            }
            query = (new StringBuilder()).append(query).append(" limit ").append(limit).toString();
        }
        SecureLog.infoStrict("ThreadListWithVVM", (new StringBuilder()).append("").append(query).toString());
        return query;
    }

    /**
     * Identity 3 and id 9 give "identity_id=3 AND _id=9 AND thread_type=0".
     */
    public String buildIdentityMessageSelection(long identityId, long id)
    {
        return (new StringBuilder()).append("identity_id=").append(identityId).append(" AND _id=").append(id).append(" AND thread_type=0").toString();
    }

    /**
     * A non-empty mId takes priority and is quoted as text. Otherwise a positive identity id
     * selects by uid, and null is returned when neither case applies.
     */
    public String buildMsgIdSelection(String mId, int identityId)
    {
        if (!TextUtils.isEmpty(mId))
        {
            return (new StringBuilder()).append("msgId = '").append(mId).append("'").toString();
        }
        if (identityId > 0)
        {
            return (new StringBuilder()).append("uid = ").append(identityId).toString();
        } else
        {
            return null;
        }
    }

    /**
     * Only positive ids produce a condition, quoted as text: 9 gives "_id = '9'". Zero or a
     * negative id returns null.
     */
    public String buildRowIdSelection(long id)
    {
        if (id > 0L)
        {
            return (new StringBuilder()).append("_id = '").append(id).append("'").toString();
        } else
        {
            return null;
        }
    }
}
