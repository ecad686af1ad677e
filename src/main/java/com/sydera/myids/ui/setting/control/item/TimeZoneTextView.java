/*
 * Shows how far the device's current time zone is from the business-hours time zone stored for the
 * active identity. inflateLayout loads the identity and splits its stored value on "|" into a
 * name, a label and a signed hours:minutes offset. computeServerOffset then turns that offset,
 * together with the device's offset at the current moment, into an hour and minute difference. The
 * sign of the difference picks an "ahead" or "behind" text, and a zero difference shows only the
 * zone name. Any failure while loading or parsing is logged and stops the setup.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.SettingItem;

import app.contact.Identity;
import app.log.SecureLog;

import java.util.TimeZone;

// Separate class for business hours
public class TimeZoneTextView extends SettingBase {
	private static final String TAG = "SettingTextForBusinessHours";

	private TextView timeZoneView;
	private TextView durationView;

	public TimeZoneTextView(Context context, SettingItem item) {
		super(context, item, R.layout.setting_business_hour_timezone_textview_layout);

		inflateLayout(context);
	}

	/**
	 * Computes the difference between two strings related to time zone value.
	 * 
	 * @param timeZone1	first time zone to compare
	 * @param timeZone2 second time zone to compare
	 * @return String array containing Hours and Minutes difference between two time zones.
	 */
	private String [] computeOffsetDifference(String timeZone1 , String timeZone2)  {
	
		// Offsets are taken at the current instant, so daylight saving in either zone is included,
		// and TimeZone.getTimeZone treats an unknown ID as GMT. The result is timeZone2 minus
		// timeZone1: for example, +05:30 against +01:00 gives "4" and "30".
		String [] hoursMinutes = new String [2];
		long currentTime = System.currentTimeMillis();

		TimeZone tz1 = TimeZone.getTimeZone(timeZone1);
		int offselocalTz = tz1.getOffset(currentTime);

		TimeZone tz2 = TimeZone.getTimeZone(timeZone2);
		int timeZoneOffset = tz2.getOffset(currentTime);
		int delta = timeZoneOffset - offselocalTz;

        // Integer division truncates toward zero, so hours and minutes share the sign of delta. A
        // delta of -1:30 gives "-1" and "-30".
        int hours = delta / (1000 * 60 * 60);
        int minutes = (delta / (1000 * 60)) % 60;
        hoursMinutes[0] = "" + hours;
        hoursMinutes[1] = "" + minutes;

        SecureLog.infoStrict(TAG, "Hours: " + hours   + " Minutes: " + minutes);
        return hoursMinutes;
    }

	/**
	 * Expects timeZone[2] as [+|-]HH:MM and returns the local offset minus the stored offset as
	 * hour and minute strings. For a stored "-05:30" and a device at +01:00, the server offset is
	 * -19800000 ms and delta is 3600000 + 19800000 = 23400000, giving "6" and "30".
	 */
	private String[] computeServerOffset(String[] timeZone, String localTimeZone) {
		long currentTime = System.currentTimeMillis();

		//current client time zone and offset
		TimeZone tz = TimeZone.getTimeZone(localTimeZone);
		int offsethOfset = tz.getOffset(currentTime);

		int serverOffset;
		boolean isPlus = true;
		String[] offsetString = timeZone[2].split(":");

		// The sign is read from the hours part and removed before parsing, then applied to the
		// whole offset. This way "-00:30" still gives -30 minutes, which a parsed hour of 0 could
		// not carry.
		if (offsetString[0].contains("-")) {
			isPlus = false;
			offsetString[0] = offsetString[0].replaceAll("\\-", "");
		}

		// A part that is not a number, or a missing minutes part, throws, and inflateLayout
		// catches it.
		int hours = Integer.parseInt(offsetString[0]);
		int minutes = Integer.parseInt(offsetString[1]);
		serverOffset = (hours * 60 * 60 * 1000) + (minutes * 60 * 1000);
		if (!isPlus) {
			serverOffset = -serverOffset;
		}
		SecureLog.info(TAG, "GMT Offset: " + offsethOfset);
		SecureLog.info(TAG, "serverOffset: " + serverOffset);
		int delta = (offsethOfset - serverOffset);
		// Truncating division keeps the sign on both parts: -1:30 becomes "-1" and "-30", while
		// -0:30 becomes "0" and "-30", which is why the minutes are checked separately below.
		int deltaHours = delta / (1000 * 60 * 60);
		int deltaMinutes = (delta / (1000 * 60)) % 60;
		hours = deltaHours;
		minutes = deltaMinutes;

		String[] hourAndMinutes = new String[2];
		hourAndMinutes[0] = "" + hours;
		hourAndMinutes[1] = "" + minutes;
		SecureLog.info(TAG, "Hours:Minutes " + hourAndMinutes[0] + ":" + hourAndMinutes[1]);
		return hourAndMinutes;
	}

	private String [] splitBusinessHours(String timeZoneStringValue) {
		// The pipe is escaped because split takes a regex. The callers read parts 0, 1 and 2, so
		// fewer than three parts throw inside the try block.
		return timeZoneStringValue.split("\\|");
	}

	@Override
	protected void inflateLayout(Context context) {
		super.inflateLayout(context);

		Identity identity = null;
		try {
			durationView = (TextView) findViewById(R.id.calculatedDuration);
			timeZoneView = (TextView) findViewById(R.id.titleTiemZone);
			identity = new Identity();
			// Nothing is shown when the active identity cannot be loaded, and the identity is
			// closed in finally either way.
			if (identity.loadById(MyIDsApplication.getActiveIdentityId())) {
				String timeZone = identity.getBusinessHoursTimezone();

				String[] businessTimeZone = splitBusinessHours(timeZone);
				String[] differenceValues = computeServerOffset(businessTimeZone, TimeZone.getDefault().getID());
				//client is ahead of server
				if ((Integer.parseInt(differenceValues[0]) != 0 && Integer.parseInt(differenceValues[0]) > 0)) {
					timeZoneView.setVisibility(TextView.VISIBLE);
					durationView.setVisibility(TextView.VISIBLE);
					timeZoneView.setText(String.format(getResources().getString(R.string.manage_availability_server_timezone),
							businessTimeZone[0] +
									"(" + businessTimeZone[1] + ")"));
					// Minutes of 0 are written as "00", so a difference of exactly 3 hours shows
					// "3:00".
					if (Integer.parseInt(differenceValues[1]) != 0) {
						durationView.setText(String.format(getResources().getString(R.string.manage_availability_time_ahead),
								differenceValues[0] + ":" + differenceValues[1].replaceAll("\\-", "")));
					} else
						durationView.setText(String.format(getResources().getString(R.string.manage_availability_time_ahead),
								differenceValues[0] + ":00"));
				}
				//client is behind server
				else if (Integer.parseInt(differenceValues[0]) != 0 && Integer.parseInt(differenceValues[0]) < 0) {
					timeZoneView.setVisibility(TextView.VISIBLE);
					durationView.setVisibility(TextView.VISIBLE);
					differenceValues[0] = differenceValues[0].replaceAll("\\-", "");
					timeZoneView.setText(String.format(getResources().getString(R.string.manage_availability_server_timezone),
							businessTimeZone[0] +
									"(" + businessTimeZone[1] + ")"));
					if (Integer.parseInt(differenceValues[1]) != 0) {
						differenceValues[1] = differenceValues[1].replaceAll("\\-", "");
						durationView.setText(String.format(getResources().getString(R.string.manage_availability_time_behind),
								differenceValues[0] + ":" + differenceValues[1]));
					} else
						durationView.setText(String.format(getResources().getString(R.string.manage_availability_time_behind),
								differenceValues[0] + ":00"));
				}
				//minute is in positive fashion
				else if (Integer.parseInt(differenceValues[1]) != 0 && Integer.parseInt(differenceValues[1]) > 0) {
					timeZoneView.setVisibility(TextView.VISIBLE);
					durationView.setVisibility(TextView.VISIBLE);
					timeZoneView.setText(String.format(getResources().getString(R.string.manage_availability_server_timezone),
                            businessTimeZone[0] +
                                    "(" + businessTimeZone[1] + ")"));
					if (Integer.parseInt(differenceValues[1]) != 0) {
						differenceValues[1] = differenceValues[1].replaceAll("\\-", "");
						durationView.setText(String.format(getResources().getString(R.string.manage_availability_time_ahead),
								"00:" + differenceValues[1]));
					} else
						durationView.setText(String.format(getResources().getString(R.string.manage_availability_time_ahead),
								differenceValues[0] + ":00"));
				}
				//minute is in negative fashion
				else if (Integer.parseInt(differenceValues[1]) != 0 && Integer.parseInt(differenceValues[1]) < 0) {
					timeZoneView.setVisibility(TextView.VISIBLE);
					durationView.setVisibility(TextView.VISIBLE);
					differenceValues[0] = differenceValues[0].replaceAll("\\-", "");
					timeZoneView.setText(String.format(getResources().getString(R.string.manage_availability_server_timezone),
                            businessTimeZone[0] +
                                    "(" + businessTimeZone[1] + ")"));
					if (Integer.parseInt(differenceValues[1]) != 0) {
						differenceValues[1] = differenceValues[1].replaceAll("\\-", "");
						durationView.setText(String.format(getResources().getString(R.string.manage_availability_time_behind),
								"00:" + differenceValues[1]));
					} else
						durationView.setText(String.format(getResources().getString(R.string.manage_availability_time_behind),
								differenceValues[0] + ":00"));
				} else {
					// Both parts are 0 here, so the zone name is still shown but the duration line
					// is hidden.
					timeZoneView.setText(String.format(getResources().getString(R.string.manage_availability_server_timezone),
							businessTimeZone[0] +
									"(" + businessTimeZone[1] + ")"));
					durationView.setVisibility(TextView.GONE);
				}
			}
		} catch (Exception  exception) {
			// Any parse, index or null failure from the stored value ends here, and views already
			// set before the failure keep their state.
			SecureLog.infoRedacted(TAG, "init exception: " + exception);
		} finally {
            if (identity!=null)
                identity.close();
        }
	}

}
