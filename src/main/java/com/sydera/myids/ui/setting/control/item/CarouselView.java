/*
 * Shows a horizontal row of customizable profile icons as a single-choice setting. The constructor
 * inflates the layout and loads the icon list. When the stored value arrives in onSettingLoad, it
 * becomes the selected profile value, and addIcons builds one ImageView per icon. selectedIconView
 * and selectedType are shared with the click handler, which moves the selection, saves the new
 * value and starts ProfileIconService. After layout, the scroll view is moved so the selected icon
 * sits at its left edge.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydera.multilineforintune.R;
import com.sydera.myids.service.actions.ProfileIconService;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.util.PlainIcon;
import com.sydera.myids.ui.util.PlanIconUtil;
import com.sydera.myids.util.ViewUtil;

import app.contact.ItemStatus;
import app.log.SecureLog;

import java.util.List;

public class CarouselView extends  SettingBase {
	private static final String TAG = "SettingCarousel";

	private List<PlainIcon> icons;
	private HorizontalScrollView scrollView;
	private LinearLayout carouselLayout;
	private int iconSizeCopy, iconSize;

	private ImageView selectedIconView;
	/**
	 * Profile value of the selected icon. It is 0 until onSettingLoad supplies a stored value, and
	 * it is also the result when that value is empty.
	 */
	private Integer selectedType = 0;

	public CarouselView(Context context, SettingItem item) {
		super(context, item, R.layout.setting_carousel);

		inflateLayout(context);
	}

	/**
	 * Builds the views from icons, so inflateLayout must have run first. Each call appends new
	 * views to carouselLayout.
	 */
	private void addIcons() {
		ImageView iconView;
		for (PlainIcon plainIcon : icons) {
			plainIcon.setStatus(plainIcon.getProfile().getValue() == selectedType ? ItemStatus.SELECTED : ItemStatus.UNSELECTED);
			iconView = new ImageView(activity.getApplicationContext());
			iconView.setTag(plainIcon);

			StateListDrawable statesList = new StateListDrawable();
			// The selected state is added before the empty state because a StateListDrawable uses
			// the first matching entry, and an empty state set matches every view.
			statesList.addState(new int[] { android.R.attr.state_selected },
					plainIcon.getInnerDrawable());
			statesList.addState(new int[] {}, plainIcon.getDrawable());

			iconView.setImageDrawable(statesList);
			iconView.setSelected(plainIcon.isSelected());
			if (plainIcon.isSelected())
				selectedIconView = iconView;
			plainIcon.setImageView(iconView);

			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView iconView = (ImageView)v;
					// Tapping the icon that is already selected skips the swap but still saves the
					// value and starts the service below.
					if (!v.isSelected()) {
						iconView.setSelected(true);
						if (null != selectedIconView)
							selectedIconView.setSelected(false);
						selectedIconView = iconView;
					}
					PlainIcon selectedIcon = (PlainIcon) selectedIconView.getTag();
					if (null != selectedIcon) {
						SecureLog.debug(TAG, "Icon type changed to " + selectedIcon.getProfile().getName());
						selectedType = selectedIcon.getProfile().getValue();

						// save changes
						saveValue(String.valueOf(selectedType));
						ProfileIconService.start(activity, selectedType);
					}
				}
			});

			iconSizeCopy = iconSize = (int) ViewUtil.dpToPx(50.0f);
			Point displaySize = ViewUtil.getScreenSize(activity);
			// Each icon is a square one fifth of the screen width, with a left pad of width/48. On
			// a 1080 px wide screen that is 216 px with a 22 px pad.
			int iconWidth = displaySize.x / 5;

			int lPadding = displaySize.x / 48;

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconWidth, iconWidth);
			iconView.setLayoutParams(lp);
			iconView.setPadding(lPadding, 0, 0, 0);
			carouselLayout.addView(iconView);

			//scroll to selected icon
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself so the scroll runs once. getLeft is read here
					// because before layout it is still 0.
					scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int leftPx = null!=selectedIconView?selectedIconView.getLeft():0;
					scrollView.scrollTo(leftPx, 0);
				}
			});
		}
	}

	@Override
	protected boolean useMessageHandler() {return true;}

	@Override
	protected void inflateLayout(Context context)
	{
		super.inflateLayout(context);
		carouselLayout = (LinearLayout)findViewById(R.id.carousel);
		scrollView = (HorizontalScrollView)findViewById(R.id.carousel_sv);
		icons = PlanIconUtil.getAllCustomizeIcons(activity.getApplicationContext());
	}

	@Override
	protected void onSettingLoad(String val)
	{
		SecureLog.debug(TAG, "onSettingLoad() - " + this.toString() + "  val: " + val);

		super.onSettingLoad(val);
		// An empty value selects 0. A value that is not a number makes Integer.valueOf throw
		// NumberFormatException.
		selectedType = Integer.valueOf(TextUtils.isEmpty(val)?"0":val);
		addIcons();

	}
}
