/*
 * Static helpers that post events to the default greenrobot EventBus, which delivers each event to
 * subscribers registered for its class. Most methods post a new instance of a nested class that
 * has no fields, so the class alone carries the message. postSelection posts the caller's event
 * object as given, and postMuteChange posts a ToggleState with on set to true.
 */
package app.contacts.events;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class EventPoster {
    public static void postStart() {
        EventBus.getDefault().post(new StartEvent());
    }
    public static void postSelection(SelectionEvent event) {
        EventBus.getDefault().post(event);
    }
    public static void postRefresh() {
        EventBus.getDefault().post(new RefreshEvent());
    }
    public static void postStop() {
        EventBus.getDefault().post(new StopEvent());
    }
    public static void postReady() {
        EventBus.getDefault().post(new ReadyEvent());
    }
    public static void postDial() {
        EventBus.getDefault().post(new DialEvent());
    }
    public static void postCancel() {
        EventBus.getDefault().post(new CancelEvent());
    }
    public static void postFinish() {
        EventBus.getDefault().post(new FinishEvent());
    }
    public static void postRetry() {
        EventBus.getDefault().post(new RetryEvent());
    }
    public static void postUpdate() {
        EventBus.getDefault().post(new UpdateEvent());
    }
    public static void postMuteChange() {
        // on is always true here; this method never posts an off state.
        ToggleState state = new ToggleState();
        state.on = true;
        EventBus.getDefault().post(state);
    }
    public static void postSync() {
        EventBus.getDefault().post(new SyncEvent());
    }
    public static class BaseEvent { }
    public static class StartEvent { }
    public static class StopEvent { }
    public static class ReadyEvent { }
    public static class DialEvent { }
    public static class CancelEvent { }
    public static class FinishEvent { }
    public static class RetryEvent { }
    public static class UpdateEvent { }
    public static class SyncEvent { }
    public static class RefreshEvent { }
    /**
     * The only nested event that carries data; selected stays null until the caller fills it.
     */
    public static class SelectionEvent {
        public ArrayList<String> selected;
    }
}
