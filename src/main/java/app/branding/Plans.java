/*
 * Keeps the current list of plans, seeded at class load with Gold, Silver and Bronze, and exposes
 * their short names.
 */
package app.branding;

import com.sydera.multilineforintune.R;

import java.util.ArrayList;
import java.util.List;

public class Plans {
    private static List<PlanInfo> plans = new ArrayList<>();

    static {
        int icon = R.drawable.ic_plan;
        plans.add(new PlanInfo("Gold Plan", "Gold",
                "Gold plan",
                "Full-featured plan",
                60, 29.99f, icon ));
        plans.add(new PlanInfo("Silver Plan", "Silver",
                "Silver plan",
                "Nice plan",
                60, 29.99f, icon ));
        plans.add(new PlanInfo("Bronze Plan", "Bronze",
                "Bronze plan",
                "Regular plan",
                60, 29.99f, icon ));
    }

    /**
     * Builds a fresh list in list order, giving Gold, Silver, Bronze for the seeded plans.
     */
    public static List<String> getPlanNames() {
        List<String> retVal = new ArrayList<>();
        for( PlanInfo planInfo : plans) {
            retVal.add(planInfo.name);
        }
        return retVal;
    }

    /**
     * Replaces the list reference without copying, so later changes to the passed list show up
     * here; null makes getPlanNames throw.
     */
    public static void setPlans(List<PlanInfo> plans) {
        Plans.plans = plans;
    }
}
