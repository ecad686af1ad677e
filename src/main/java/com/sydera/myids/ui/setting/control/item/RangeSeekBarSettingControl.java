/*
 * Puts a RangeSeekBar in a setting row, bounded by the minimum and maximum given to the
 * constructor. Moving the thumbs reaches an empty listener, so nothing is saved from here, and
 * loading a value only defers to SettingBase.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.main.view.RangeSeekBar;
import com.sydera.myids.ui.setting.SettingItem;

public class RangeSeekBarSettingControl extends SettingBase {
    private final int maxValue;
    private final int minValue;
    /**
     * Exposed to subclasses; it is 0 when the four-argument constructor is used.
     */
    protected final int step;
    protected RangeSeekBar seekBar;

    public RangeSeekBarSettingControl(Context context, SettingItem controlId, int minValue, int maxValue) {
        super(context, controlId, R.layout.setting_range_seekbar);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = 0;
        inflateLayout(context);
    }

    /**
     * The layout must contain a RangeSeekBar with the id setting_item_seekbar, which inflateLayout
     * casts to.
     */
    public RangeSeekBarSettingControl(Context context, SettingItem controlId, int layout, int minValue, int maxValue, int step) {
        super(context, controlId, layout);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        // Runs after the bounds are assigned, because inflateLayout passes them to the seek bar.
        inflateLayout(context);
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
        this.seekBar = (RangeSeekBar) findViewById(R.id.setting_item_seekbar);
        this.seekBar.setRangeValues(this.minValue, this.maxValue);
        this.seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            }
        });
    }

    @Override
    protected void onSettingLoad(String val) {
        super.onSettingLoad(val);
    }
}
