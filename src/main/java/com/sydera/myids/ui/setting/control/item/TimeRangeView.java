/*
 * Binds a stored time range to a TimeRangeSeekBar. The bar is set up in inflateLayout with the
 * increment and the day label, and each change is saved as "min|max", which onSettingLoad parses
 * back.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.text.TextUtils;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.main.view.RangeSeekBar;
import com.sydera.myids.ui.main.view.TimeRangeSeekBar;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingUtil;

public class TimeRangeView extends  RangeSeekBarSettingControl {
	TimeRangeSeekBar rangeSeekBar;

	public TimeRangeView(Context context, SettingItem item, int minRange, int maxRange, int timeIncrement)
	{
		super(context, item, R.layout.setting_time_range_seekbar, minRange, maxRange, timeIncrement);
	}

	@Override
	protected boolean useMessageHandler() {return true;}

	@Override
	protected void inflateLayout(Context context) {
		super.inflateLayout(context);
		// The seek bar found by the parent class is cast, so the layout must hold a
		// TimeRangeSeekBar.
		rangeSeekBar = (TimeRangeSeekBar) seekBar;
		rangeSeekBar.setTimeIncrement(step);
		rangeSeekBar.setMinLabel(SettingUtil.getAvailabilityDayName(getContext(), getControlId()));
		rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				// For example, a selected min of 9 and max of 17 is saved as "9|17".
				String timeRange = minValue + "|" + maxValue;
				saveValue(timeRange);
			}
		});
	}

	@Override
	protected void onSettingLoad(String val)
	{
		if (TextUtils.isEmpty(val))
			return;
		// The bar is put in a character class because | alone means alternation in a regex. Values
		// with fewer than two parts are ignored, and parts after the second are unused.
		String[] minMax = val.split("[|]");
		if ( minMax.length > 1) {
			try {
				if (null != rangeSeekBar) {
					try {
						int minValue = Integer.parseInt(minMax[0]);
						int maxValue = Integer.parseInt(minMax[1]);
						rangeSeekBar.setSelectedMinValue(minValue);
						rangeSeekBar.setSelectedMaxValue(maxValue);
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
					}
				}
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setSelectedRange(int min, int max) {
		rangeSeekBar.setSelectedMinValue(min);
		rangeSeekBar.setSelectedMaxValue(max);
	}
}
