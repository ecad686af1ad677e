/*
 * Renders a usage card that shows a usage amount and an optional total. Each number is scaled into
 * the largest fitting unit from a caller-supplied list and drawn with the unit in small text.
 * initCard inflates the layout, stores the units and base, sets the head and type labels, and
 * draws the current numbers once. setControlValues turns the numbers into text and hides the total
 * label when the total is zero or less.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.util.TypeUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SettingUsageCard extends SettingBase
{
    private static final String TAG = "SettingUsageCard";
    /**
     * formatValue treats units[i] as base to the power i, and the array needs at least one entry
     * because units[0] is always read.
     */
    private String[] units = null;
    /**
     * Zero turns scaling off, so every value is shown whole in units[0].
     */
    private long base = 0;
    private TextView headView;
    private TextView usageTypeView;
    private TextView usageValueView;
    private TextView totalValueView;
    private TextView totalLabelView;
    private long usageValue = 0;
    private long totalValue = 0;
    private boolean parseFromInput = true;

    public SettingUsageCard(Context context, SettingItem control, int headType, int usageType, String[] units, int base)
    {
        super(context, control, R.layout.setting_usage_card);
        initCard(context, headType, usageType, units, base);
    }

    /**
     * Values come from the arguments, and onSettingLoad ignores its input. The other constructor
     * takes them from onSettingLoad instead.
     */
    public SettingUsageCard(Context context, SettingItem control, int headType, int usageType, String[] units, int base, long value, long subValue)
    {
        super(context, control, R.layout.usage_layout);
        this.usageValue = value;
        this.totalValue = subValue;
        this.parseFromInput = false;
        initCard(context, headType, usageType, units, base);
    }

    /**
     * Starts at base^(units.length-1) and divides by base until the step fits into value. With
     * units {B, KB, MB} and base 1024, 1536 skips 1048576 and stops at 1024 with KB. The remainder
     * 512 makes it fractional, giving 1.5<small>KB</small>. Values under 1 run the step down to 0
     * and end on units[0], which is why length is clamped to 1 below.
     */
    private String formatValue(long value)
    {
        String unit = units[0];
        long length = 1;
        boolean isFloat = false;
        if (base != 0)
        {
            int index = units.length - 1;
            length = (long) Math.pow(base, index);
            while (index >= 0)
            {
                if (length > value)
                {
                    length /= base;
                    index--;
                    continue;
                }
                else
                {
                    unit = units[index];
                    if (value % length != 0)
                    {
                        isFloat = true;
                    }
                    break;
                }
            }
            if (length < 1)
            {
                length = 1;
            }
        }

        String str;
        if (isFloat)
        {
            DecimalFormat format = new DecimalFormat("#,###.##");
            str = format.format(value / (float) length);
        }
        else
        {
            value /= length;
            NumberFormat nf = NumberFormat.getIntegerInstance();
            str = nf.format(value);
        }
        str = str + "<small>" + unit + "</small>";
        return str;
    }

    private void setControlValues(boolean isConnected)
    {
        if (isConnected)
        {
            // Html.fromHtml renders the <small> tag added by formatValue, shrinking the unit next
            // to the number.
            usageValueView.setText(Html.fromHtml(String.valueOf(formatValue(usageValue))));
            if (totalValue <= 0)
            {
                totalValueView.setText("");
                totalLabelView.setVisibility(View.GONE);
            }
            else
            {
                totalLabelView.setVisibility(View.VISIBLE);
                totalValueView.setText(Html.fromHtml(String.valueOf(formatValue(totalValue))));
            }
        }
        else
        {
            // Without a connection the usage shows a bare 0 and the total is blanked, while the
            // total label keeps its current visibility.
            usageValueView.setText("0");
            totalValueView.setText("");
        }
    }

    @Override
    protected boolean useMessageHandler()
    {
        return true;
    }

    @Override
    protected void onSettingLoad(String val)
    {
        if (parseFromInput)
        {
            boolean isConnected = false;
            if (val != null)
            {
                String[] valueArray = val.split(",");
                // A value that does not split into exactly two parts is ignored and leaves the
                // card unchanged; null instead draws the disconnected state.
                if (valueArray.length != 2)
                {
                    return;
                }
                // 0 is passed as the fallback for each part; "1536,10240" gives usage 1536 and a
                // visible total of 10240.
                usageValue = TypeUtils.parseLongOrDefault(valueArray[0], 0);
                isConnected = true;
                totalValue = TypeUtils.parseLongOrDefault(valueArray[1], 0);
            }
            setControlValues(isConnected);
        }
    }

    protected void initCard(Context context, int headType, int usageType, String[] units, int base)
    {
        super.inflateLayout(context);
        this.units = units;
        this.base = base;
        usageValueView = (TextView) findViewById(R.id.text_usage_value);
        totalValueView = (TextView) findViewById(R.id.text_total_value);
        totalLabelView = (TextView) findViewById(R.id.text_total_label);
        headView = (TextView) findViewById(R.id.text_head_type);
        headView.setText(headType);
        usageTypeView = (TextView) findViewById(R.id.text_usage_type);
        usageTypeView.setText(usageType);
        // Draws at once, so with the first constructor the card shows 0 in units[0] and no total
        // until a value is loaded.
        setControlValues(true);
    }

}
