package app.core.main.callback;

/**
 * Result of a block-list request, handed to the activity that started it (BlockListProclet):
 * the response's return code ("0" is success), its description and the action ("block" or
 * "unblock").
 */
public interface ActionCallback {
    void onActionResult(String returnCode, String description, String action);
}
