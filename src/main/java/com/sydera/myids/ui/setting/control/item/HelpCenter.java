package com.sydera.myids.ui.setting.control.item;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.webclientlibrary.UrlRegistry;

import app.log.SecureLog;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.HashMap;

@kotlin.Metadata(bv = {1, 0, 3}, d1 = "\0>\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0016\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010\t\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u000b\n\u0002\u0018\u0002\n\u0002\b\u0005\u0018\u00002\u00020\u0001B!\u0012\u0006\u0010\u0003\u001a\u00020\u0002\u0012\b\u00102\u001a\u0004\u0018\u000101\u0012\u0006\u00103\u001a\u00020%\u00a2\u0006\u0004\b4\u00105J\u0017\u0010\u0005\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u0002H\u0014\u00a2\u0006\u0004\b\u0005\u0010\u0006J\u0015\u0010\t\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\u0007\u00a2\u0006\u0004\b\t\u0010\nJ\u0015\u0010\u000b\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\u0007\u00a2\u0006\u0004\b\u000b\u0010\nJ\u0015\u0010\f\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\u0007\u00a2\u0006\u0004\b\f\u0010\nJ-\u0010\u0010\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u00022\u0006\u0010\r\u001a\u00020\u00072\u0006\u0010\u000e\u001a\u00020\u00072\u0006\u0010\u000f\u001a\u00020\u0007\u00a2\u0006\u0004\b\u0010\u0010\u0011J\u001d\u0010\u0013\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u00022\u0006\u0010\u0012\u001a\u00020\u0007\u00a2\u0006\u0004\b\u0013\u0010\u0014R\u0016\u0010\u0017\u001a\u00020\u00078\u0002@\u0002X\u0082\u0004\u00a2\u0006\u0006\n\u0004\b\u0015\u0010\u0016R\u0016\u0010\u0019\u001a\u00020\u00078\u0002@\u0002X\u0082D\u00a2\u0006\u0006\n\u0004\b\u0018\u0010\u0016R\u001c\u0010\u001d\u001a\u00020\u00078\u0006@\u0006X\u0086D\u00a2\u0006\f\n\u0004\b\u001a\u0010\u0016\u001a\u0004\b\u001b\u0010\u001cR\u0018\u0010!\u001a\u0004\u0018\u00010\u001e8\u0002@\u0002X\u0082\u000e\u00a2\u0006\u0006\n\u0004\b\u001f\u0010 R\u0016\u0010$\u001a\u00020\"8\u0002@\u0002X\u0082D\u00a2\u0006\u0006\n\u0004\b\u0010\u0010#R\"\u0010,\u001a\u00020%8\u0004@\u0004X\u0084\u000e\u00a2\u0006\u0012\n\u0004\b&\u0010'\u001a\u0004\b(\u0010)\"\u0004\b*\u0010+R\u0016\u0010.\u001a\u00020\u00078\u0002@\u0002X\u0082D\u00a2\u0006\u0006\n\u0004\b-\u0010\u0016R\u0016\u00100\u001a\u00020\u00078\u0002@\u0002X\u0082D\u00a2\u0006\u0006\n\u0004\b/\u0010\u0016\u00a8\u00066", d2 = {"Lcom/sydera/myids/ui/setting/control/e/a;", "Lcom/sydera/myids/ui/setting/control/e/b;", "Landroid/content/Context;", "context", "Lg/k2;", "e", "(Landroid/content/Context;)V", "", "url", "t", "(Ljava/lang/String;)V", "s", "u", "title", "message", "buttonTxt", "r", "(Landroid/content/Context;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", "appPackageName", "v", "(Landroid/content/Context;Ljava/lang/String;)V", "y", "Ljava/lang/String;", "mLabel", "z", "ACCESS_APP_PACKAGE", "D", "getTAG", "()Ljava/lang/String;", "TAG", "Landroid/app/AlertDialog;", "C", "Landroid/app/AlertDialog;", "mAlertDialog", "", "J", "mContactId", "", "x", "I", "getMLabelRsrcId", "()I", "setMLabelRsrcId", "(I)V", "mLabelRsrcId", "B", "DEFAULT_PACKAGE", "A", "MICROSOFT_APP_PACKAGE", "Lcom/sydera/myids/ui/setting/c;", "id", "labelRsrcId", "<init>", "(Landroid/content/Context;Lcom/sydera/myids/ui/setting/c;I)V", "app_valritorRelease"}, k = 1, mv = {1, 4, 0})
public final class HelpCenter extends SettingBase {
    private final String ACCESS_APP_PACKAGE = "com.good.gdgma";
    private final String MICROSOFT_APP_PACKAGE = "com.microsoft.emmx";
    private final String DEFAULT_PACKAGE = "com.android.chrome";
    @org.jetbrains.annotations.NotNull
    private final String TAG = "HelpCenter";
    private AlertDialog mAlertDialog;
    private HashMap viewCache;
    private long mContactId;
    private final String mLabel;
    private int mLabelRsrcId;

    public HelpCenter(@org.jetbrains.annotations.NotNull Context context, @org.jetbrains.annotations.Nullable SettingItem settingItem, int labelRsrcId) {
        super(context, settingItem, R.layout.settings_help_center);
        Intrinsics.checkNotNullParameter(context, "context");
        this.mLabelRsrcId = labelRsrcId;
        String label = getResources().getString(this.mLabelRsrcId);
        Intrinsics.checkNotNullExpressionValue(label, "resources.getString(mLabelRsrcId)");
        this.mLabel = label;
        inflateLayout(context);
    }

    public final void showAlertDialog(@org.jetbrains.annotations.NotNull final Context context, @org.jetbrains.annotations.NotNull String title, @org.jetbrains.annotations.NotNull String message,
            @org.jetbrains.annotations.NotNull String buttonTxt) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(buttonTxt, "buttonTxt");
        try {
            AlertDialog.Builder builder = new MAMAlertDialogBuilder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(buttonTxt, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    String packageName;
                    if (DeviceUtil.isGoodApp()) {
                        Toast.makeText(context, "Good App", Toast.LENGTH_SHORT).show();
                        packageName = ACCESS_APP_PACKAGE;
                    } else if (DeviceUtil.isValritorApp()) {
                        Toast.makeText(context, "Valritor App", Toast.LENGTH_SHORT).show();
                        packageName = MICROSOFT_APP_PACKAGE;
                    } else {
                        packageName = DEFAULT_PACKAGE;
                    }
                    openPlayStore(context, packageName);
                }
            });
            builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    AlertDialog dialog = mAlertDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            this.mAlertDialog = dialog;
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
            SecureLog.error("DETAILS ACTIVITY", "alertDialog() - Exception: " + e.getMessage());
        }
    }

    public final void openUrlInEdge(@org.jetbrains.annotations.NotNull String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(this.MICROSOFT_APP_PACKAGE);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SecureLog.error(this.TAG, "openUrlInEdge() - Exception: " + e.getMessage());
            openPlayStore(getContext(), this.MICROSOFT_APP_PACKAGE);
        }
    }

    public final void openUrlInAccess(@org.jetbrains.annotations.NotNull String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        if (new FlavorUtils().isValidName(url)) {
            return;
        }
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        String title = getResources().getString(R.string.alert_title_bb);
        Intrinsics.checkNotNullExpressionValue(title, "resources.getString(R.string.alert_title_bb)");
        String message = getResources().getString(R.string.alert_message_bb);
        Intrinsics.checkNotNullExpressionValue(message, "resources.getString(R.string.alert_message_bb)");
        String buttonTxt = getResources().getString(R.string.alert_button_bb);
        Intrinsics.checkNotNullExpressionValue(buttonTxt, "resources.getString(R.string.alert_button_bb)");
        showAlertDialog(context, title, message, buttonTxt);
    }

    public final void openUrlInChooser(@org.jetbrains.annotations.NotNull String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(Intent.createChooser(intent, "Browse with"));
    }

    public final void openPlayStore(@org.jetbrains.annotations.NotNull Context context, @org.jetbrains.annotations.NotNull String appPackageName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appPackageName, "appPackageName");
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void clearViews() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View foundView = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), foundView);
        return foundView;
    }

    protected final int getMLabelRsrcId() {
        return this.mLabelRsrcId;
    }

    @org.jetbrains.annotations.NotNull
    public final String getTAG() {
        return this.TAG;
    }

    @Override
    protected void inflateLayout(@org.jetbrains.annotations.NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.inflateLayout(context);
        View helpCenterView = findViewById(R.id.help_center);
        Intrinsics.checkNotNullExpressionValue(helpCenterView, "findViewById(R.id.help_center)");
        View subLabelView = findViewById(R.id.setting_item_sub_label);
        Intrinsics.checkNotNullExpressionValue(subLabelView, "findViewById(R.id.setting_item_sub_label)");
        String descriptionFormat = getResources().getString(R.string.help_center_description);
        Intrinsics.checkNotNullExpressionValue(descriptionFormat, "resources.getString(R.st\u2026.help_center_description)");
        String format = String.format(descriptionFormat, Arrays.copyOf(new Object[]{getResources().getString(R.string.app_name)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
        ((TextView) subLabelView).setText(format);
        ((LinearLayout) helpCenterView).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String url = UrlRegistry.getInstance().getUrl("GET_HELP_URL_DETAILS");
                if (DeviceUtil.isGoodApp()) {
                    Intrinsics.checkNotNullExpressionValue(url, "URL");
                    HelpCenter.this.openUrlInAccess(url);
                } else if (DeviceUtil.isValritorApp()) {
                    Intrinsics.checkNotNullExpressionValue(url, "URL");
                    HelpCenter.this.openUrlInEdge(url);
                } else {
                    Intrinsics.checkNotNullExpressionValue(url, "URL");
                    HelpCenter.this.openUrlInChooser(url);
                }
            }
        });
    }

    protected final void setMLabelRsrcId(int labelRsrcId) {
        this.mLabelRsrcId = labelRsrcId;
    }
}
