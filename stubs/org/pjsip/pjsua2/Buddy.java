/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A MESSAGE sent to a buddy is accepted by the peer on loopback: the account's
 * onInstantMessageStatus follows with 200. */
package org.pjsip.pjsua2;

public class Buddy {
    private Account account;
    private BuddyConfig config;

    public void create(Account account, BuddyConfig config) {
        if (!account.isValid()) throw new IllegalStateException("account not created");
        this.account = account;
        this.config = config;
    }

    public void sendInstantMessage(SendInstantMessageParam prm) {
        if (account == null) throw new IllegalStateException("buddy not created");
        Endpoint.running();
        account.messageAnswered(config.getUri(), prm.getContent());
    }
}
