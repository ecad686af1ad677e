/* Stand-in for Fresco (com.facebook.fresco, served as AARs, but its image pipeline is native code that does not load
 * under Robolectric), written from this app's callers. It hands
 * on to Android's BitmapFactory (see SimpleDraweeView).
 * Holds the request and the listener that SimpleDraweeView serves. */
package com.facebook.drawee.controller;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;

public class AbstractDraweeController implements DraweeController {
    private static int nextId;

    private final String id;
    private final ImageRequest imageRequest;
    private final ControllerListener listener;

    public AbstractDraweeController(ImageRequest imageRequest, ControllerListener listener) {
        synchronized (AbstractDraweeController.class) { this.id = "controller_" + (nextId++); }
        this.imageRequest = imageRequest;
        this.listener = listener;
    }

    public String getId() { return id; }

    @Override public ImageRequest getImageRequest() { return imageRequest; }

    public ControllerListener getControllerListener() { return listener; }
}
