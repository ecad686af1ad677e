/*
 * Marks a message thread as read on the server and records locally whether that update went
 * through. start() puts the thread id into an intent for BackProcessorService, and runAction()
 * acts only when isConnected() is true. On the thread pool, markThreadRead() loads the thread and
 * its last outgoing message, finds the sender number through ThreadListQuery, then calls
 * sendReadStatusToServer(). That method sends the request, stores the result with setLocalStatus()
 * and posts an SmsReadStatusEvent. For any positive thread id, the finally block then calls
 * updateMessageStatus for the thread and the active identity.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.MessageThread;
import com.sydera.myids.messaging.model.ThreadListQuery;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.PhoneUtil;

import app.log.SecureLog;
import app.thread.ThreadModel;
import app.contact.Identity;
import app.contacts.events.SmsReadStatusEvent;

import org.greenrobot.eventbus.EventBus;

public class SmsReadStatusService extends BaseServiceAction
{

    private static final String ACTION_SET_SMS_READ_STATUS = "com.sydera.myids.service.action.setsmsreadstatus";
    private static final String TAG = "SetSmsReadStatusService";

    /**
     * Start a background worker 
     * 
     * @param context The application context
     * @param threadId The message thread id
     */
    public static void start(final Context context, long threadId)
    {
        Intent intent = new Intent(context, BackProcessorService.class);

        intent.setAction(ACTION_SET_SMS_READ_STATUS);
        intent.putExtra("com.sydera.myids.service.extra.THREAD_ID", threadId);

        if (!BackProcessorService.hasHandler(ACTION_SET_SMS_READ_STATUS))
        {
            BackProcessorService.registerHandler(ACTION_SET_SMS_READ_STATUS, new SmsReadStatusService());
        }
        BackProcessorService.enqueueAction(context, intent);
        
    }


    private void markThreadRead(final long msgThreadId)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                // Ids of 0 or below skip all work, including the final status update.
                if (msgThreadId > 0)
                {
                    MessageRecord selectmsg = new MessageRecord();
                    Identity  identity = MyIDsApplication.getCurrentIdentity();
                    MessageThread msgThread = new MessageThread();
                    try
                    {
                        String deviceNumber = null;

                        if (msgThread.loadById(msgThreadId))
                        {
                            // Builds the query text for this thread's last outgoing message;
                            // searchSorted() with no arguments positions on that message.
                            String lastoutgoing = selectmsg.lastOutgoingSql(msgThreadId);
                            String phoneNumber = null;
                            if (selectmsg.searchSorted(lastoutgoing, null, null))
                            {
                                // Proceeds when that message has a thread and is unread, or when
                                // the thread's read-status-updated value equals 1.
                                if ((selectmsg.getThreadId() > 0
                                        && selectmsg.getRead() == 0)
                                        || (msgThread.getReadStatusUpdated()
                                        == 1L))
                                {
                                    ThreadListQuery vvmlist = new ThreadListQuery();

                                    // The selection is scoped to the thread's identity and this
                                    // thread, and the first row supplies the sender's E.164
                                    // number.
                                    String where = vvmlist.buildIdentityMessageSelection(msgThread.getIdentityId(),
                                            msgThreadId);
                                    try
                                    {
                                        if (vvmlist.searchSorted(where, null, null) && vvmlist.getCursor() != null)
                                        {
                                            ThreadModel tm = new ThreadModel(vvmlist.getCursor());
                                            phoneNumber = tm.getSenderE164PhoneNumber();
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // Lookup failures are logged and leave phoneNumber null,
                                        // which skips the server call.
                                        SecureLog.info(TAG, "callSetSmsReadStatus at ThreadListWithVVM" + e.getMessage());
                                    }
                                    finally
                                    {
                                        vvmlist.close();
                                    }
                                    // Needs both a sender number and a server message id;
                                    // otherwise nothing is sent and the local status is left
                                    // unchanged.
                                    if (phoneNumber != null && !TextUtils.isEmpty(selectmsg.getServerId()))
                                    {
                                        // Without a current identity, the thread is marked locally
                                        // with 1 and the runnable returns; the finally block still
                                        // runs.
                                        if (identity == null)
                                        {
                                            setLocalStatus(msgThreadId, 1);
                                            return;
                                        }
                                        // Reloads the record with the active identity id, so its
                                        // number is sent as the identity parameter, while the
                                        // device number from the settings store goes as the device
                                        // number.
                                        identity.loadById(MyIDsApplication.getActiveIdentityId());
                                        deviceNumber = identity.getNumber();
                                        // Reduced to digits before being sent as the cp parameter.
                                        phoneNumber = PhoneUtil.digitsOnly(phoneNumber);
                                        String sipPwd = MyIDsApplication.getMainConfig().getGlobalSettings()
                                                .getSipPassword();
                                        String sipUname = MyIDsApplication.getSettingsStore().getDeviceNumber();
                                        sendReadStatusToServer(sipUname, deviceNumber, sipPwd, phoneNumber,
                                                selectmsg.getServerId(), msgThreadId);
                                    }

                                }

                            }

                        }

                    }
                    catch (Exception e)
                    {
                        SecureLog.error(TAG, "SetSmsReadStatusServiceexception : " + e.getMessage());
                    }
                    finally
                    {
                        selectmsg.close();
                        msgThread.close();
                        if (identity != null)
                        {
                            identity.close();
                        }

                        // Runs in finally, so it also happens after any failure, always with 0 as
                        // the status.
                        MessageHelper.getInstance().updateMessageStatus(msgThreadId,
                                MyIDsApplication.getActiveIdentityId(), 0L);

                    }

                }

            }
        };

        MyIDsApplication.getThreadPool().execute(r);

    }

    /*
     * method to set status in server
     */

    private void sendReadStatusToServer(String deviceNumber, String identity, String sipPassword, String phoneNumber,
            String msgID, long msgThreadId)
    {
        SecureLog.info(TAG, "Calling setSmsReadstatusInServer");
        Bundle params = new Bundle();
        // Null or empty values are left out of the request instead of being sent as empty strings.
        if (!TextUtils.isEmpty(deviceNumber))
        {
            params.putString("device_number", deviceNumber);
        }
        if (!TextUtils.isEmpty(identity))
        {
            params.putString("identity", identity);
        }
        if (!TextUtils.isEmpty(sipPassword))
        {
            params.putString("sip_password", sipPassword);
        }

        if (!TextUtils.isEmpty(phoneNumber))
        {
            params.putString("cp", phoneNumber);
        }
        if (!TextUtils.isEmpty(msgID))
        {
            params.putString("message", msgID);
        }
        // A null result counts as a failure and marks the local status with 1.
        Bundle b = BackProcessorService.getRequestHelper().setReadStatus(params);
        if (b != null)
        {
            SmsReadStatusEvent ec = new SmsReadStatusEvent();

            String returnValue = b.getString("return[1]");

            // A return code of "0" stores 0; any other code, including null, stores 1. Example:
            // return[1] = "0" gives setThreadStatus(id, 0).
            setLocalStatus(msgThreadId, (TextUtils.equals(returnValue, "0")) ? 0 : 1);

            ec.returnCode = returnValue;
            ec.description = b.getString("desc[1]");
            ec.uuid = b.getString("uuid[1]");
            ec.cp = b.getString("cp[1]");
            ec.readSeq = b.getString("read_seq[1]");
            ec.readTime = b.getString("t_read[1]");
            EventBus.getDefault().post(ec);
        }
        else
        {
            setLocalStatus(msgThreadId, 1);
        }
    }

    // MessageDb to store if read status has been updated or not
    private void setLocalStatus(long msgThreadId, int updated)
    {
        SecureLog.info(TAG, "Calling setStatus " + updated);
        MessageHelper.getInstance().setThreadStatus(msgThreadId, updated);
    }

    @Override
    public void runAction(Bundle rndSeed)
    {
        SecureLog.info(TAG, "Calling SetSmsReadStatusService");
        // Calls made while offline are dropped; the thread id is not read and nothing is queued
        // again.
        if (isConnected())
        {
            long msgThreadId = rndSeed.getLong("com.sydera.myids.service.extra.THREAD_ID");
            markThreadRead(msgThreadId);
        }
    }

}
