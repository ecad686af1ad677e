/*
 * The constructor, start and stop have empty bodies, so calls do nothing.
 */
package app.core;

import android.content.Context;

public class SyncHelper {
    public SyncHelper(Context context, String tag) {}
    public void start() {}
    public void stop() {}
}
