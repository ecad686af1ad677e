/*
 * Supplies one walkthrough page per WalkthroughStep value to a ViewPager: instantiateItem inflates
 * a page layout and adds it to the container, bindPage fills it from the step and wires its
 * listeners, and destroyItem removes it again. Each page view serves as its own key, which is why
 * isViewFromObject compares by identity. The widget fields and the static currentPage are
 * overwritten by whichever page was bound last, not necessarily the one on screen. The navigation
 * button records a fragment name in settings, starts OnboardingActivity and finishes the activity
 * given to setActivity, so that setter must run before any tap.
 */
package app.calllog.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.onboarding.OnboardingActivity;
import com.sydera.myids.ui.onboarding.fragments.ContactAccessPermissionFragment;
import com.sydera.myids.util.logging.TapLogger;

import app.log.SecureLog;
import app.contact.WalkthroughStep;

public class WalkthroughPagerAdapter extends PagerAdapter implements View.OnClickListener
{
    private static final String TAG = WalkthroughPagerAdapter.class.getSimpleName();

    /**
     * Fixed at class load from the enum size; only five indicator views and cases 0 to 4 exist, so
     * a step at position 5 or above would show no selected dot and log a warning.
     */
    private static final int PAGE_COUNT = WalkthroughStep.values().length;
    /**
     * Static, so shared by every adapter instance; it holds the position of the last bound page.
     */
    private static int currentPage = 0;

    private Activity activity;

    private Button navigationButton;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView iconView;
    private View indicator0;
    private View indicator1;
    private View indicator2;
    private View indicator3;
    private View indicator4;

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the inflated layout's root to be a LinearLayout, otherwise a
        // ClassCastException is thrown.
        LinearLayout view = (LinearLayout) object;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Pager positions map directly to enum ordinals, 0 to PAGE_COUNT minus 1.
        WalkthroughStep step = WalkthroughStep.values()[position];

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Inflated with attachToRoot false so binding happens before the view is added, and this
        // same view is what destroyItem later removes.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_walkthrough_viewpager_content, container, false);
        layout.setBackgroundColor(layout.getContext().getColor(step.getBackgroundRes()));
        bindPage(layout, step, position);
        container.addView(layout);

        return layout;
    }

    private void bindPage(ViewGroup root, WalkthroughStep step, int position) {

        Context context = root.getContext();
        int color = step.getBackgroundRes();
        root.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextCompat.getColor(context, color) :
                context.getColor(color));

        iconView = root.findViewById(R.id.ivIcon);
        iconView.setImageResource(step.getIconRes());
        // Icon taps are only reported to TapLogger; they do not change pages.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TapLogger.onTap(v.getContext());
            }
        });

        titleView = root.findViewById(R.id.tvTitle);
        descriptionView = root.findViewById(R.id.tvDescription);
        descriptionView.setMovementMethod(new ScrollingMovementMethod());
        titleView.setText(step.getTitleRes());
        descriptionView.setText(step.getTextRes());
        indicator0 = root.findViewById(R.id.swipeIndicator0);
        indicator1 = root.findViewById(R.id.swipeIndicator1);
        indicator2 = root.findViewById(R.id.swipeIndicator2);
        indicator3 = root.findViewById(R.id.swipeIndicator3);
        indicator4 = root.findViewById(R.id.swipeIndicator4);
        navigationButton = root.findViewById(R.id.btnNavigation);
        // The adapter is the listener for every bound page's button, and onClick tells views apart
        // only by id.
        navigationButton.setOnClickListener(this);

        navigationButton.setText(step.getButtonRes());
        titleView.setText(step.getTitleRes());
        descriptionView.setText(step.getTextRes());
        // Each page's own indicator row is painted here, so binding position 2 selects
        // swipeIndicator2 on that page and clears the rest.
        currentPage = position;
        updateIndicators();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnNavigation) {
            Context context = v.getContext();

            Intent intent;
            String className = ContactAccessPermissionFragment.class.getSimpleName();

            // The simple class name is saved before OnboardingActivity starts, so it is already
            // stored when that activity launches.
            MyIDsApplication.getSettingsStore().setCurrentFragmentName(className);

            intent = new Intent(context, OnboardingActivity.class);
            context.startActivity(intent);
            // Requires setActivity to have been called; the check skips finish when the activity
            // is already finishing.
            if(!activity.isFinishing())
                activity.finish();
        }
    }

    private void updateIndicators() {
        // All five dots are reset first so at most one ends up selected.
        indicator0.setBackgroundResource(R.drawable.swipe_indicator_unselected_dark);
        indicator1.setBackgroundResource(R.drawable.swipe_indicator_unselected_dark);
        indicator2.setBackgroundResource(R.drawable.swipe_indicator_unselected_dark);
        indicator3.setBackgroundResource(R.drawable.swipe_indicator_unselected_dark);
        indicator4.setBackgroundResource(R.drawable.swipe_indicator_unselected_dark);

        switch (currentPage) {
            case 0:
                indicator0.setBackgroundResource(R.drawable.swipe_indicator_selected_dark);
                break;
            case 1:
                indicator1.setBackgroundResource(R.drawable.swipe_indicator_selected_dark);
                break;
            case 2:
                indicator2.setBackgroundResource(R.drawable.swipe_indicator_selected_dark);
                break;
            case 3:
                indicator3.setBackgroundResource(R.drawable.swipe_indicator_selected_dark);
                break;
            case 4:
                indicator4.setBackgroundResource(R.drawable.swipe_indicator_selected_dark);
                break;
            // Positions outside 0 to 4 leave every dot unselected.
            default:
                SecureLog.warn(TAG, "Unknown selection");
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
