/*
 * Summary of one thread, held in public fields: sender, snippet, a MessageRecord, timestamp,
 * recipients and subject. Equality uses threadId alone, after rejecting null and other runtime
 * classes, so summaries that differ only in other fields count as equal.
 */
package com.sydera.myids.messaging.model;

import app.contact.Identity;

import java.util.ArrayList;

public class ThreadInfo2
{

    public Identity sender;
    public String snippet;
    public MessageRecord identity;
    public long threadId;
    public long timestamp;
    public ArrayList<RecipientContact> recipients;
    public String subject;

    public ThreadInfo2()
    {
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        return threadId == ((ThreadInfo2)obj).threadId;
    }

    @Override
    public int hashCode()
    {
        // This is derived from threadId, so two summaries equal by threadId hash
        // the same.
        return (int)(threadId ^ (threadId >>> 32));
    }
}
