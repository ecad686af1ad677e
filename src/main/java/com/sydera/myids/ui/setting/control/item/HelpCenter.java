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

import g.c3.w.k0;
import g.c3.w.p1;

import java.util.Arrays;
import java.util.HashMap;

@g.h0(bv = {1, 0, 3}, d1 = "\0>\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0016\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010\t\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u000b\n\u0002\u0018\u0002\n\u0002\b\u0005\u0018\u00002\u00020\u0001B!\u0012\u0006\u0010\u0003\u001a\u00020\u0002\u0012\b\u00102\u001a\u0004\u0018\u000101\u0012\u0006\u00103\u001a\u00020%\u00a2\u0006\u0004\b4\u00105J\u0017\u0010\u0005\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u0002H\u0014\u00a2\u0006\u0004\b\u0005\u0010\u0006J\u0015\u0010\t\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\u0007\u00a2\u0006\u0004\b\t\u0010\nJ\u0015\u0010\u000b\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\u0007\u00a2\u0006\u0004\b\u000b\u0010\nJ\u0015\u0010\f\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\u0007\u00a2\u0006\u0004\b\f\u0010\nJ-\u0010\u0010\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u00022\u0006\u0010\r\u001a\u00020\u00072\u0006\u0010\u000e\u001a\u00020\u00072\u0006\u0010\u000f\u001a\u00020\u0007\u00a2\u0006\u0004\b\u0010\u0010\u0011J\u001d\u0010\u0013\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u00022\u0006\u0010\u0012\u001a\u00020\u0007\u00a2\u0006\u0004\b\u0013\u0010\u0014R\u0016\u0010\u0017\u001a\u00020\u00078\u0002@\u0002X\u0082\u0004\u00a2\u0006\u0006\n\u0004\b\u0015\u0010\u0016R\u0016\u0010\u0019\u001a\u00020\u00078\u0002@\u0002X\u0082D\u00a2\u0006\u0006\n\u0004\b\u0018\u0010\u0016R\u001c\u0010\u001d\u001a\u00020\u00078\u0006@\u0006X\u0086D\u00a2\u0006\f\n\u0004\b\u001a\u0010\u0016\u001a\u0004\b\u001b\u0010\u001cR\u0018\u0010!\u001a\u0004\u0018\u00010\u001e8\u0002@\u0002X\u0082\u000e\u00a2\u0006\u0006\n\u0004\b\u001f\u0010 R\u0016\u0010$\u001a\u00020\"8\u0002@\u0002X\u0082D\u00a2\u0006\u0006\n\u0004\b\u0010\u0010#R\"\u0010,\u001a\u00020%8\u0004@\u0004X\u0084\u000e\u00a2\u0006\u0012\n\u0004\b&\u0010'\u001a\u0004\b(\u0010)\"\u0004\b*\u0010+R\u0016\u0010.\u001a\u00020\u00078\u0002@\u0002X\u0082D\u00a2\u0006\u0006\n\u0004\b-\u0010\u0016R\u0016\u00100\u001a\u00020\u00078\u0002@\u0002X\u0082D\u00a2\u0006\u0006\n\u0004\b/\u0010\u0016\u00a8\u00066", d2 = {"Lcom/sydera/myids/ui/setting/control/e/a;", "Lcom/sydera/myids/ui/setting/control/e/b;", "Landroid/content/Context;", "context", "Lg/k2;", "e", "(Landroid/content/Context;)V", "", "url", "t", "(Ljava/lang/String;)V", "s", "u", "title", "message", "buttonTxt", "r", "(Landroid/content/Context;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", "appPackageName", "v", "(Landroid/content/Context;Ljava/lang/String;)V", "y", "Ljava/lang/String;", "mLabel", "z", "ACCESS_APP_PACKAGE", "D", "getTAG", "()Ljava/lang/String;", "TAG", "Landroid/app/AlertDialog;", "C", "Landroid/app/AlertDialog;", "mAlertDialog", "", "J", "mContactId", "", "x", "I", "getMLabelRsrcId", "()I", "setMLabelRsrcId", "(I)V", "mLabelRsrcId", "B", "DEFAULT_PACKAGE", "A", "MICROSOFT_APP_PACKAGE", "Lcom/sydera/myids/ui/setting/c;", "id", "labelRsrcId", "<init>", "(Landroid/content/Context;Lcom/sydera/myids/ui/setting/c;I)V", "app_valritorRelease"}, k = 1, mv = {1, 4, 0})
public final class HelpCenter extends SettingBase {
    private final String ACCESS_APP_PACKAGE = "com.good.gdgma";
    private final String MICROSOFT_APP_PACKAGE = "com.microsoft.emmx";
    private final String DEFAULT_PACKAGE = "com.android.chrome";
    @l.e.a.d
    private final String TAG = "HelpCenter";
    private AlertDialog mAlertDialog;
    private HashMap viewCache;
    private long mContactId;
    private final String mLabel;
    private int mLabelRsrcId;

    public HelpCenter(@l.e.a.d Context context, @l.e.a.e SettingItem settingItem, int labelRsrcId) {
        super(context, settingItem, R.layout.settings_help_center);
        k0.p(context, "context");
        this.mLabelRsrcId = labelRsrcId;
        String string = getResources().getString(this.mLabelRsrcId);
        k0.o(string, "resources.getString(mLabelRsrcId)");
        this.mLabel = string;
        inflateLayout(context);
    }

    public final void showAlertDialog(@l.e.a.d final Context context, @l.e.a.d String title, @l.e.a.d String message,
            @l.e.a.d String buttonTxt) {
        k0.p(context, "context");
        k0.p(title, "title");
        k0.p(message, "message");
        k0.p(buttonTxt, "buttonTxt");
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
            builder.setNegativeButton((int) R.string.no_text, new DialogInterface.OnClickListener() {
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

    public final void openUrlInEdge(@l.e.a.d String url) {
        k0.p(url, "url");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(this.MICROSOFT_APP_PACKAGE);
        getContext().startActivity(intent);
    }

    public final void openUrlInAccess(@l.e.a.d String url) {
        k0.p(url, "url");
        if (new FlavorUtils().isValidName(url)) {
            return;
        }
        Context context = getContext();
        k0.o(context, "context");
        String string = getResources().getString(R.string.alert_title_bb);
        k0.o(string, "resources.getString(R.string.alert_title_bb)");
        String string2 = getResources().getString(R.string.alert_message_bb);
        k0.o(string2, "resources.getString(R.string.alert_message_bb)");
        String string3 = getResources().getString(R.string.alert_button_bb);
        k0.o(string3, "resources.getString(R.string.alert_button_bb)");
        showAlertDialog(context, string, string2, string3);
    }

    public final void openUrlInChooser(@l.e.a.d String url) {
        k0.p(url, "url");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(Intent.createChooser(intent, "Browse with"));
    }

    public final void openPlayStore(@l.e.a.d Context context, @l.e.a.d String appPackageName) {
        k0.p(context, "context");
        k0.p(appPackageName, "appPackageName");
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

    @l.e.a.d
    public final String getTAG() {
        return this.TAG;
    }

    @Override
    protected void inflateLayout(@l.e.a.d Context context) {
        k0.p(context, "context");
        super.inflateLayout(context);
        View helpCenterView = findViewById(R.id.help_center);
        k0.o(helpCenterView, "findViewById(R.id.help_center)");
        View subLabelView = findViewById(R.id.setting_item_sub_label);
        k0.o(subLabelView, "findViewById(R.id.setting_item_sub_label)");
        p1 p1Var = p1.a;
        String string = getResources().getString(R.string.help_center_description);
        k0.o(string, "resources.getString(R.st\u2026.help_center_description)");
        String format = String.format(string, Arrays.copyOf(new Object[]{getResources().getString(R.string.app_name)}, 1));
        k0.o(format, "java.lang.String.format(format, *args)");
        ((TextView) subLabelView).setText(format);
        ((LinearLayout) helpCenterView).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String url = UrlRegistry.getInstance().getUrl("GET_HELP_URL_DETAILS");
                if (DeviceUtil.isGoodApp()) {
                    k0.o(url, "URL");
                    HelpCenter.this.openUrlInAccess(url);
                } else if (DeviceUtil.isValritorApp()) {
                    k0.o(url, "URL");
                    HelpCenter.this.openUrlInEdge(url);
                } else {
                    k0.o(url, "URL");
                    HelpCenter.this.openUrlInChooser(url);
                }
            }
        });
    }

    protected final void setMLabelRsrcId(int labelRsrcId) {
        this.mLabelRsrcId = labelRsrcId;
    }
}
