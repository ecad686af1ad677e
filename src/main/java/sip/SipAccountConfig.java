/*
 * Loads and saves a pjsua2 account configuration and its buddy list through a ContainerNode. Both
 * sit under an "Account" container, with the buddies in a "buddies" array inside it. Exceptions
 * are logged instead of thrown, so a failure part way leaves the object partly filled.
 */
package sip;

import java.util.ArrayList;

import app.log.SecureLog;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;

public class SipAccountConfig {
    private static final String TAG = "SipAccountConfig";

    public AccountConfig accountConfig = new AccountConfig();
    public ArrayList<BuddyConfig> buddies = new ArrayList<BuddyConfig>();

    /**
     * If reading the account or the array throws before buddies.clear(), the earlier buddies
     * remain. Otherwise the list is replaced with one entry per unread array element.
     */
    public void readFrom(ContainerNode json)
    {
        try {
            ContainerNode accountNode= json.readContainer("Account");
            accountConfig.readObject(accountNode);
            ContainerNode buddiesNode = accountNode.readArray("buddies");
            buddies.clear();
            while (buddiesNode.hasUnread()) {
                BuddyConfig buddyConfig = new BuddyConfig();
                buddyConfig.readObject(buddiesNode);
                buddies.add(buddyConfig);
            }
        } catch (Exception e) {
            SecureLog.error(TAG,"readObject exception: " +e.getMessage());
        }
    }

    /**
     * Writes the same nesting that readFrom expects, one array element per buddy in list order.
     */
    public void writeTo(ContainerNode json)
    {
        try {
            ContainerNode accountNode = json.writeNewContainer("Account");
            accountConfig.writeObject(accountNode);
            ContainerNode buddiesNode = accountNode.writeNewArray("buddies");
            for (int i = 0; i < buddies.size(); ++i) {
                BuddyConfig buddyConfig = buddies.get(i);
                buddyConfig.writeObject(buddiesNode);
            }
        } catch (Exception e) {
            SecureLog.error(TAG,"writeObject exception: " +e.getMessage());
        }
    }
}
