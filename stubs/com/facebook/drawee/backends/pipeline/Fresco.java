/* Stand-in for Fresco (com.facebook.fresco, served as AARs, but its image pipeline is native code that does not load
 * under Robolectric), written from this app's callers. The application calls Fresco.initialize once at start;
 * the stand-in needs no pipeline set up, so that call keeps nothing. It hands
 * on to Android's BitmapFactory: a local image (file/content Uri) is decoded at once, downsampled to the
 * ResizeOptions; an http(s) image is fetched and decoded on a worker thread and shown on the main thread. */
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public final class Fresco {
    private Fresco() {}

    public static void initialize(Context context) {
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
