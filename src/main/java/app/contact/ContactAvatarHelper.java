/*
 * Holds one contact entry's display data (title, account id, session, status, tag) together with a
 * PlanIcon drawer that renders its avatar. The drawer subclass is picked from the IconScreen mode
 * when the object is built. It is rebuilt whenever setDataSource swaps the profile, and the
 * status-based drawers receive the state current at that moment. The static createDrawable makes
 * the same choice for one-off use without keeping an instance.
 */
package app.contact;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.branding.AuthSession;
import com.sydera.myids.ui.util.CustomPlanIcon;
import com.sydera.myids.ui.util.IconDrawables;
import com.sydera.myids.ui.util.IconScreen;
import com.sydera.myids.ui.util.PlainIcon;
import com.sydera.myids.ui.util.PlanIcon;
import com.sydera.myids.ui.util.PlanIconDrawable;
import com.sydera.myids.ui.util.PlanProfile;

public class ContactAvatarHelper {

    public PlanProfile dataSource;

    public IconScreen mode;

    private final Context context;

    private PlanIcon drawer;

    private String title;

    private AuthSession session;

    /**
     * Defaults to ItemStatus.NA in the short constructor. setState and markOnline change only this
     * field and do not rebuild the drawer, so DASHBOARD and CUSTOMIZE icons keep the status they
     * were built with until setDataSource runs.
     */
    private ItemStatus state;

    private String accountId;

    private String tag;

    public ContactAvatarHelper(Context context, String accountId, String title, AuthSession session,
                               PlanProfile dataSource, IconScreen mode) {
        this.context = context;
        this.accountId = accountId;
        this.title = title;
        this.session = session;
        this.dataSource = dataSource;
        this.mode = mode;
        this.state = ItemStatus.NA;
        // Must run after mode, dataSource and state are assigned, since initDrawer reads all
        // three.
        this.initDrawer();
    }

    public ContactAvatarHelper(Context context, String accountId, String title, AuthSession session,
                               PlanProfile dataSource, IconScreen mode, ItemStatus state) {
        this.context = context;
        this.accountId = accountId;
        this.title = title;
        this.session = session;
        this.dataSource = dataSource;
        this.mode = mode;
        this.state = state;
        this.initDrawer();
    }

    /**
     * Maps the mode to a drawer: SETUP and CALL build from context and profile only, while
     * DASHBOARD and CUSTOMIZE also take the current state. A mode matching none of the four leaves
     * drawer as it was, which is null right after construction.
     */
    private void initDrawer() {
        if (this.mode == IconScreen.SETUP) {
            this.drawer = new PlanIconDrawable(this.context, this.dataSource);
        } else if (this.mode == IconScreen.CALL) {
            this.drawer =
                    new CustomPlanIcon(this.context, this.dataSource);
        } else if (this.mode == IconScreen.DASHBOARD) {
            this.drawer = new IconDrawables(this.context, this.dataSource, this.state);
        } else if (this.mode == IconScreen.CUSTOMIZE) {
            this.drawer = new PlainIcon(this.context, this.dataSource, this.state);
        }

    }

    public static Drawable createDrawable(Context context, PlanProfile profile,
                                          IconScreen screen, ItemStatus status) {
        PlanIcon icon = null;
        if (screen == IconScreen.SETUP) {
            icon = new PlanIconDrawable(context, profile);
        } else if (screen == IconScreen.CALL) {
            icon = new CustomPlanIcon(context, profile);
        } else if (screen == IconScreen.DASHBOARD) {
            icon = new IconDrawables(context, profile, status);
        } else if (screen == IconScreen.CUSTOMIZE) {
            icon = new PlainIcon(context, profile, status);
        }

        // Returns null when screen matches none of the four cases, including a null screen, since
        // every == comparison then fails.
        return icon != null ? icon.getLayerDrawable() : null;
    }

    public Drawable getDrawable() {
        // The drawable comes from the drawer chosen by the last initDrawer call, so it reflects
        // the profile and state set at that time.
        return this.drawer.getLayerDrawable();
    }

    public PlanIcon getDrawer() {
        return this.drawer;
    }

    public PlanProfile getDataSource() {
        return this.dataSource;
    }

    public String getTitle() {
        return this.title;
    }

    public ItemStatus getState() {
        return this.state;
    }

    public AuthSession getSession() {
        return this.session;
    }

    public String getAccountId() {
        return this.accountId;
    }

    public String getTag() {
        return this.tag;
    }

    public boolean isOnline() {
        // Both ONLINE and ONLINE_SELECTED count as online; any other status, including NA, counts
        // as offline.
        return this.state == ItemStatus.ONLINE || this.state == ItemStatus.ONLINE_SELECTED;
    }

    public void setDataSource(PlanProfile dataSource) {
        this.dataSource = dataSource;
        this.initDrawer();
    }

    public void markOnline(boolean online) {
        // Replaces whatever status was held, so a selected or NA status becomes plain ONLINE or
        // OFFLINE.
        this.state = online ? ItemStatus.ONLINE : ItemStatus.OFFLINE;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setState(ItemStatus state) {
        this.state = state;
    }

    public void setSession(AuthSession session) {
        this.session = session;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
