package com.sydera.myids.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What a user does on the screens of the start and the onboarding, and what the host does between:
 * start the screen the app starts, answer the system's permission dialog, tap, type, read. The
 * server's answers come in real time, so each look waits for them (30 s at most).
 */
public final class UserSteps {

    private UserSteps() {
    }

    /** The screens that start built in this test's app, so that the finished ones can be destroyed. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public static Activity start(Intent intent) throws InterruptedException {
        try {
            if (!screens.isEmpty() && screens.get(0).get().getApplication() != RuntimeEnvironment.getApplication()) {
                screens.clear();
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            screens.add(screen);
            Activity activity = screen.get();
            StartHost.settle(Duration.ofSeconds(5));
            System.out.println("SCREEN " + activity.getClass().getSimpleName() + "\n" + texts(activity.getWindow().getDecorView()));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The system destroys a screen that has finished, which takes it off the app's event bus; this host
     * keeps it otherwise (a finished StartActivity would still open Home on a later identities answer).
     */
    public static void destroyFinished() {
        screens.removeIf(screen -> screen.get().isFinishing() && screen.pause().stop().destroy() != null);
    }

    /** The screen the app started last, once it has. */
    public static Intent nextStarted() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next == null && System.currentTimeMillis() < end) {
            StartHost.settle(Duration.ofMillis(250));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no screen started", next);
        return next;
    }

    /** The next screen of this class that the app started; the system's permission requests pass by. */
    public static Intent nextStarted(Class<? extends Activity> screen) throws InterruptedException {
        Intent next = nextStarted();
        while (next.getComponent() == null || !screen.getName().equals(next.getComponent().getClassName())) {
            next = nextStarted();
        }
        return next;
    }

    /** Lets the app work until this holds, as its server answers come in (30 s at most). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            StartHost.settle(Duration.ofMillis(250));
        }
    }

    /** The system's permission dialog, where the user taps Allow (it answers at once for what is granted). */
    public static void allowRequestedPermissions(Activity activity) throws InterruptedException {
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no permission asked", dialog);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        StartHost.settle(Duration.ofSeconds(3));
    }

    public static void type(Activity activity, int id, String text) throws InterruptedException {
        View field = await(activity, id);
        assertNotNull("no field to type into", field);
        ((TextView) field).setText(text);
        StartHost.settle(Duration.ofSeconds(1));
    }

    public static void clickDialogButton(int which) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        click(dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which));
    }

    public static void click(View view) throws InterruptedException {
        assertNotNull("nothing to tap", view);
        view.performClick();
        StartHost.settle(Duration.ofSeconds(3));
    }

    /**
     * A finger's tap at the middle of this view's visible part of the screen: the window, not the test,
     * decides which view the touch reaches (an empty, 0 px high row can't be tapped).
     */
    public static void tap(View view) throws InterruptedException {
        touch(view, 0);
    }

    /** The user scrolls the screen until this view is on it. */
    public static View scrollTo(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        return view;
    }

    /** A finger held on the middle of this view's visible part of the screen until it counts as a long press. */
    public static void longPress(View view) throws InterruptedException {
        touch(view, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void touch(View view, long hold) throws InterruptedException {
        assertNotNull("nothing to tap", view);
        shadowOf(Looper.getMainLooper()).idle(); // the screen as it is drawn when the finger comes down
        assertTrue("the screen changed: this view is gone from it", view.isAttachedToWindow());
        Rect shown = new Rect();
        assertTrue("not on screen: " + view, view.isShown() && view.getGlobalVisibleRect(shown) && !shown.isEmpty());
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(hold, 1)));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
        StartHost.settle(Duration.ofSeconds(3));
    }

    /** The view with this id once it is on screen. */
    public static View await(Activity activity, int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        View view = visible(activity, id);
        while (view == null && System.currentTimeMillis() < end) {
            StartHost.settle(Duration.ofMillis(250));
            view = visible(activity, id);
        }
        return view;
    }

    /** The view with this id that is on screen (a pager holds several). */
    public static View visible(Activity activity, int id) {
        return visible(activity.getWindow().getDecorView(), id);
    }

    private static View visible(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id && view.getGlobalVisibleRect(new Rect())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visible(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts under this view, a line each. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
