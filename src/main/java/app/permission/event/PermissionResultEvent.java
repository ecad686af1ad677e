package app.permission.event;

/**
 * PermissionResultEvent
 * <p>
 * Model Event for handle Permission Result Event.
 */
public class PermissionResultEvent {
    /**
     * The request code whose permissions were all granted. Subscribers filter on it.
     */
    private int requestCode;

    public PermissionResultEvent(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
