/*
 * Single no-argument hook that an implementer receives to signal that something is done.
 */
package app.ui.callbacks;

public interface ActionCallback {
    void onDone();
}
