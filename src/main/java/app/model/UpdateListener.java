package app.model;

/**
 * Single-method callback interface with an argument-free onUpdate notification.
 */
public interface UpdateListener {
    public void onUpdate();
}
