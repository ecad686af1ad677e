/*
 * Draws a square identity icon: a thin circular ring, an optional colored status dot on the ring's
 * upper right, and the identity's picture over them. getIconWithState stores the requested
 * registration state in the state field and then calls drawIcon. drawIcon reads that field to
 * decide whether to paint the dot, and picks the dot's color through getStatusColor. A state of
 * -1, which getIcon passes, draws no dot.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.contact.Identity;
import app.log.SecureLog;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.util.ThemeUtils;

public class LineIconFactory {
    private static final String TAG = "LineIcon";
    private Context context;
    private int iconSize;
    private Drawable lastDrawable;
    private int state;

    private Drawable drawIcon(Resources.Theme theme, Identity identity, int registrationState) {
        int maxBitmapSize = this.iconSize;
        double radians = Math.toRadians(315.0d);
        // The ring radius is a quarter of the icon size less 10 px; for iconSize 48 it is (48 -
        // 10) / 4 = 9.5.
        float radius = (this.iconSize - 10.0f) / 4.0f;
        int size = this.iconSize;
        int centerX = size / 2;
        int centerY = size / 2;
        double radiusLength = radius;
        // The dot's center lies on the ring at 315 degrees, which is up and to the right because
        // canvas y grows downward. For iconSize 48 the center is 24: cos gives 6.72, truncated to
        // 6, so badgeX is 30; sin gives -6.72, truncated toward zero to -6, so badgeY is 18.
        int badgeX = ((int) (Math.cos(radians) * radiusLength)) + centerX;
        int badgeY = ((int) (radiusLength * Math.sin(radians))) + centerY;
        // A null identity falls back to a generic theme icon. Only a BitmapDrawable yields a
        // picture; any other drawable type leaves just the ring and dot.
        Drawable defaultIcon = identity == null ? ThemeUtils.getIdentityIcon(this.context, theme, 1) : ThemeUtils.getIdentityDrawable(this.context, theme, identity);
        Bitmap bitmap = null;
        if (defaultIcon instanceof BitmapDrawable) {
            Bitmap sourceBitmap = ((BitmapDrawable) defaultIcon).getBitmap();
            if (sourceBitmap != null) {
                // The source is kept as is only when both sides are strictly smaller than
                // iconSize. Otherwise it is resized without filtering to an iconSize square, which
                // can change its aspect ratio.
                if (sourceBitmap.getWidth() < maxBitmapSize && sourceBitmap.getHeight() < maxBitmapSize) {
                    bitmap = sourceBitmap;
                } else {
                    bitmap = Bitmap.createScaledBitmap(sourceBitmap, maxBitmapSize, maxBitmapSize, false);
                }
            }
        }
        int canvasSize = this.iconSize;
        Bitmap iconBitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(iconBitmap);
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2.0f);
        ringPaint.setColor(getRingColor());
        canvas.drawCircle(centerX, centerY, radius, ringPaint);
        if (this.state != -1) {
            Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            badgePaint.setStyle(Paint.Style.FILL);
            badgePaint.setColor(getStatusColor(registrationState));
            // The dot's radius is 28% of the ring radius, about 2.66 px for iconSize 48.
            canvas.drawCircle(badgeX, badgeY, radius * 0.28f, badgePaint);
        }
        if (bitmap != null) {
            Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int left = centerX + 2;
            int top = centerY + 2;
            // The picture's top-left corner is at half of center plus 2; for iconSize 48 that is
            // (13, 13).
            canvas.drawBitmap(bitmap, left / 2.0f, top / 2.0f, bitmapPaint);
        }
        return new BitmapDrawable(this.context.getResources(), iconBitmap);
    }

    private int getRingColor() {
        return ThemeUtils.isDarkTheme() ? Color.DKGRAY : Color.WHITE;
    }

    /**
     * Maps a state code to the dot color: 0 and 4 give red, 1 and 2 yellow, 3 green (0, 192, 0),
     * and every other value, including -1, gray.
     */
    private int getStatusColor(int registrationState) {
        if (!(registrationState == 0 || registrationState == 4)) {
            if (registrationState == 1 || registrationState == 2) {
                SecureLog.infoRedacted(TAG, "SIP_RE_REGISTERING or  SIP_REGISTERING - Yellow ");
                return Color.YELLOW;
            } else if (registrationState != 3) {
                return Color.GRAY;
            } else {
                SecureLog.infoRedacted(TAG, "SIP_REGISTERED- GREEN ");
                return Color.rgb(0, 192, 0);
            }
        }
        SecureLog.infoRedacted(TAG, "SIP_UNREGISTERED or  SIP_DESTROYED - RED ");
        return Color.RED;
    }

    public LineIconFactory(Context context, int iconSize) {
        this.context = context;
        this.iconSize = iconSize;
        this.state = -1;
        this.lastDrawable = null;
    }

    public Drawable getIcon(Resources.Theme theme, Identity identity) {
        return getIconWithState(theme, identity, -1);
    }

    public Drawable getIconWithState(Resources.Theme theme, Identity identity, int registrationState) {
        String iconSetting = SettingPersist.getIdentitySetting(SettingItem.IdentityIcon, identity);
        if (iconSetting != null) {
            TextUtils.isDigitsOnly(iconSetting);
        }
        this.state = registrationState;
        Drawable drawable = drawIcon(theme, identity, registrationState);
        this.lastDrawable = drawable;
        if (drawable == null) {
            this.state = -1;
        }
        return drawable;
    }
}
