/*
 * Callbacks for incoming instant messages and for the delivery status of sent ones, the latter
 * with an id string.
 */
package sip.observer;

import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;

public interface MessageListener {
    void onMessageStatus(OnInstantMessageStatusParam prm, String uId);

    void onMessage(OnInstantMessageParam prm);
}
