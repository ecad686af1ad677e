package com.sydera.myids.ui.debug;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.sydera.myids.ui.main.AncillaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DebugScreensProbeTest {
    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int code : new int[]{100, 101, 102, 103}) {
            try {
                AncillaryActivity a = Robolectric.buildActivity(AncillaryActivity.class,
                        new Intent(app, AncillaryActivity.class).putExtra("SwapFragment", code)).setup().get();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                StringBuilder sb = new StringBuilder();
                dump(a.getWindow().getDecorView(), sb, "");
                System.out.println("PROBE " + code + " finishing=" + a.isFinishing() + " frag=" + a.getFragmentManager().getFragments() + "\n" + sb);
            } catch (Throwable t) {
                System.out.println("PROBE " + code + " threw " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    static void dump(View v, StringBuilder sb, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
        sb.append(ind).append(v.getClass().getSimpleName()).append(' ').append(id);
        if (v instanceof TextView) sb.append(" '").append(((TextView) v).getText()).append("'");
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) sb.append(" items=").append(((ListView) v).getAdapter().getCount());
        sb.append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb, ind + " ");
    }
}
