/*
 * Walks the app from its launcher activity through each activity it starts, printing and saving
 * every screen, up to 20 screens. Each step builds the activity from the Intent the previous one
 * started and lets background work settle through StartHost. It then records the screen with show
 * and takes the next started activity from the application's shadow. The two servers are started
 * before the walk and stopped in finally; the Graph base URL and the account reach the app through
 * system properties. show also draws any dialog still showing over the screen into a second PNG.
 */
package com.sydera.myids.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydera.adkserver.AdkServer;
import com.sydera.graphserver.GraphServer;
import com.sydera.multilineforintune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start: runs the app the way its Android host does, under Robolectric. The provisioning (ADK) server
 * and the Graph server stand-ins listen on loopback; the Application and the launcher activity come from the
 * manifest; each activity that the app starts is started in turn, as the host would. Each screen is printed
 * (its class and visible texts) and drawn to a PNG in the build's screens folder.
 * <p>
 * Run it with {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AdkServer adk = new AdkServer().start(AdkServer.HTTP_PORT);
        GraphServer graph = new GraphServer();
        // start() returns the server's base URL, which the app reads from this property.
        System.setProperty("graph.base.url", graph.start());
        System.setProperty("msal.account", "user@acme.example");
        try {
            Application app = RuntimeEnvironment.getApplication();
            StartHost.deviceFacts(app);
            StartHost.providerCallers(app);
            // The launcher activity, as declared in the manifest.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Intent next = launch;
            int screen = 0;
            // The limit of 20 screens ends the walk if activities keep starting one another.
            while (next != null && screen < 20) {
                // setup() drives the activity through create, start and resume, until it is
                // visible.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                // The short wait lets the screen fill in before it is recorded; the long one gives
                // it time to start the next activity.
                StartHost.settle(Duration.ofSeconds(1));
                String shown = show(++screen, controller.get());
                StartHost.settle(Duration.ofSeconds(10));
                // Takes the next activity started since the last call, or null when none was
                // started.
                next = shadowOf(app).getNextStartedActivity();
                // No new activity, but different texts, means the screen changed in place. It is
                // recorded again, and if nothing moves the walk on, next stays null and the walk
                // ends.
                if (next == null && !texts(controller.get()).equals(shown)) {
                    show(++screen, controller.get()); // the screen changed by itself (the splash's walkthrough)
                    View skip = UserSteps.visible(controller.get(), R.id.btnNavigation);
                    if (skip != null) { // the walkthrough waits for the user's Skip: on to the onboarding
                        skip.performClick();
                        StartHost.settle(Duration.ofSeconds(1));
                        next = shadowOf(app).getNextStartedActivity();
                    }
                }
            }
        } finally {
            System.clearProperty("msal.account");
            graph.stop();
            adk.stop();
        }
    }

    /**
     * Visible texts in depth-first view order, each on its own line.
     */
    private static String texts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /** Prints and saves the screen; returns its texts. */
    public static String show(int number, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        String texts = texts(activity);
        System.out.println("Screen " + number + ": " + activity.getClass().getName() + texts);

        // A window not yet laid out has width 0, so 480 × 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        // The screen number is zero-padded to two digits, e.g. screen 3 becomes "03-" followed by
        // the activity's simple name, so the files sort in walk order.
        File file = new File(dir, String.format("%02d-%s.png", number, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file.getAbsolutePath());

        // Only the latest dialog is checked, and only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            StringBuilder dialogTexts = new StringBuilder();
            collectTexts(dialogRoot, dialogTexts);
            System.out.println("  dialog over it:" + dialogTexts);
            // The dialog is measured no larger than the screen and laid out at the origin, so it
            // can be drawn apart from its own window.
            dialogRoot.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            dialogRoot.layout(0, 0, dialogRoot.getMeasuredWidth(), dialogRoot.getMeasuredHeight());
            // A mutable copy, so the screen's own PNG stays undimmed.
            Bitmap over = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(over);
            // Alpha 0x99 (153 of 255) makes the black about 60 % opaque.
            canvas.drawColor(0x99000000);
            // Centres the dialog on the screen; for example, a 300-wide dialog on a 480-wide
            // screen is shifted right by 90.
            canvas.translate((width - dialogRoot.getWidth()) / 2f, (height - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            File dialogFile = new File(dir, String.format("%02d-%s-dialog.png", number, activity.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(dialogFile)) {
                over.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + dialogFile.getAbsolutePath());
        }
        return texts;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children are read.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are collected as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
