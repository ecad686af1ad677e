/*
 * Base view holder for message rows. It records whether the row is outgoing and holds the activity
 * through a weak reference, so the holder does not keep the activity alive. It also holds the
 * listener that long presses and failure clicks report to. Subclasses implement the progress, hide
 * and bind methods. linkifyText wires a LinkEnabledTextView so that a tapped phone number opens
 * the dialer and an e-mail address opens a mailto chooser. A URL-like string opens a view intent,
 * and anything else, or any failure, falls back to a plain-text send intent.
 */
package com.sydera.myids.messaging.detail.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.Message2;
import com.sydera.myids.messaging.voicemail.listeners.VoicemailPlaybackListener;
import com.sydera.myids.ui.main.DialerActivity;
import com.sydera.myids.ui.util.LinkEnabledTextView;
import com.sydera.myids.ui.util.ViewActionListener;

import app.log.SecureLog;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public abstract class MessageViewHolder extends RecyclerView.ViewHolder {

    protected static final int ACTION_REQUEST_CODE = 1111;
    private final String TAG = "AbstractMessageViewHolder";
    private boolean sent;
    protected WeakReference<Activity> activityRef;
    protected VoicemailPlaybackListener listener;
    /**
     * emailPattern and phonePattern are Android's built-in patterns, used with matches(), so the
     * whole tapped string must fit them.
     */
    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    Pattern phonePattern = Patterns.PHONE;

    /**
     * Requires an http, https, ftp or file scheme and "://". The last character must not be
     * punctuation such as '.', ',' or ';'.
     */
    Pattern httpLinkPattern =
            Pattern.compile("^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");

    Pattern urlPattern = Pattern.compile("([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])");

    Pattern webUrlPattern = Pattern.compile("(https?:\\/\\/(?:www\\.|(?!www))[^\\s\\.]+\\.[^\\s]{2,}|www\\.[^\\s]+\\.[^\\s]{2,})");
    /**
     * The same shape, but the scheme group is optional and also allows ftp.
     */
    Pattern linkPattern = Pattern.compile("((https|http|ftp)?:\\/\\/(?:www\\.|(?!www))[^\\s\\.]+\\.[^\\s]{2,}|www\\.[^\\s]+\\.[^\\s]{2,})");
    Pattern mixedCaseLinkPattern = Pattern.compile("((Https|Http|Ftp)?:\\/\\/(?:Www\\.|(?!Www))[^\\s\\.]+\\.[^\\s]{2,}|Www\\.[^\\s]+\\.[^\\s]{2,})");
    /**
     * Accepts bare domains such as "example.com": the run "example", a dot, then "com" (at least
     * two characters). "a.b" fails because only one character follows the dot.
     */
    Pattern domainPattern = Pattern.compile("((?:[a-zA-Z._-]\\.|(?![._-]))[^\\s\\.]+\\.[^\\s]{2,})");

    /**
     * messageType is not used by the base class; only the subclasses use it.
     */
    public MessageViewHolder(View itemView, Activity context, boolean sent, int messageType) {
        super(itemView);
        this.sent = sent;
        activityRef = new WeakReference<>(context);
    }

    public abstract void showProgress();
    public abstract void hideProgress();
    public abstract void setProgressValue(float progress);

    public abstract void setMediaHidden(boolean hidden);

    public abstract void setContentHidden(boolean hidden);

    public abstract void bindTimestampAndAvatar(boolean showTimestamp, boolean showAvatar, Message2 message);

    public abstract void bindSenderName(boolean showSender, boolean isGroupMessage, int color, String name);

    public boolean isSent() {
        return sent;
    }

    public Context getContext() {
        // Returns null once the activity has been collected; the link handler's catch blocks
        // absorb the resulting failure.
        return activityRef.get();
    }

    public void setListener(VoicemailPlaybackListener playbackListener){
        listener = playbackListener;
    }

    public void bindLongClick(RelativeLayout textView, final long messageId, final String text){

        // Returning true consumes the long press, so no click follows it. The message id and text
        // are reported through onProgress.
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(listener != null) {
                    listener.onProgress(messageId, text);
                }
                return true;
            }
        });
    }

    public void linkifyText(LinkEnabledTextView textView, final long messageId, final String text) {
        if (textView != null) {
            MovementMethod m = textView.getMovementMethod();
            // LinkMovementMethod is needed for tapped link spans to receive clicks; it is set only
            // if it is missing and links are clickable.
            if ((m == null || !(m instanceof LinkMovementMethod)) && textView.getLinksClickable()) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

           // A null text skips link styling; the long-press and link-click handlers are still
           // installed.
           if(text != null) {
               textView.applyLinks(textView, text);
           }

            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(listener != null) {
                        listener.onProgress(messageId, text);
                    }
                    return true;
                }
            });

            textView.setOnTextLinkClickListener(new ViewActionListener() {
                @Override
                public void onViewAction(View v, String clickedString) {
                    try {
                        if (!TextUtils.isEmpty(clickedString)) {
                            SecureLog.infoStrict(TAG, "onTextLinkClick clickedString : " + clickedString);
                            // The checks run in order phone, e-mail, then web. A string matching
                            // more than one category takes the first branch it matches.
                            if (phonePattern.matcher(clickedString).matches()) {
                                SecureLog.info(TAG, "onTextLinkClick PhoneNumber");
                                // The intent is built from the application context but started
                                // from the activity, so no new-task flag is needed.
                                Intent i = new Intent(MyIDsApplication.getContext(), DialerActivity.class);
                                i.putExtra("callbacknumber", clickedString);
                                getContext().startActivity(i);
                            } else if (emailPattern.matcher(clickedString).matches()) {
                                SecureLog.info(TAG, "onTextLinkClick Email");
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                        "mailto", clickedString, null));
                                getContext().startActivity(Intent.createChooser(intent, "Select an email client"));
                            } else {
                                SecureLog.info(TAG, "onTextLinkClick Normal Web Action");
                                if (webUrlPattern.matcher(clickedString).matches() ||
                                        linkPattern.matcher(clickedString).matches() ||
                                        mixedCaseLinkPattern.matcher(clickedString).matches() ||
                                        domainPattern.matcher(clickedString).matches() ||
                                        httpLinkPattern.matcher(clickedString).matches()) {
                                    try {
                                        String lowerCaseString = clickedString.toLowerCase();

                                        if (!lowerCaseString.startsWith("http://") && !lowerCaseString.startsWith("https://")
                                                && !lowerCaseString.startsWith("ftp://")) {
                                            clickedString = "http://" + clickedString;
                                        }

                                        // normalizeScheme lower-cases the scheme, for example
                                        // "Http" becomes "http", so intent filters that match on
                                        // scheme resolve.
                                        Uri webpage = Uri.parse(clickedString).normalizeScheme();
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        getContext().startActivity(intent);
                                    } catch (Exception ex) {
                                        SecureLog.info(TAG, "onTextLinkClick failed " + ex.getMessage());
                                        sendPlainText(clickedString);
                                    }
                                } else {
                                    sendPlainText(clickedString);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        SecureLog.info(TAG, "onTextLinkClick failed " + ex.getMessage());
                        sendPlainText(clickedString);
                    }
                }
            });
        }
    }

    /**
     * Sends the raw string with ACTION_SEND as text/plain. A failure here is only logged, so a tap
     * never crashes the row.
     */
    private void sendPlainText(String clickedString) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, clickedString);
            sendIntent.setType("text/plain");
            getContext().startActivity(sendIntent);
        }catch (Exception ex) {
            SecureLog.info(TAG, "sendPlainActionWhenWeDoNotKnowEndPoint failed " + ex.getMessage());
        }
    }

    /**
     * No-op by default; subclasses override it and call super first.
     */
    public void bindMessage(Message2 message) {}
}
