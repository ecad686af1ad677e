/* Stand-in for Fresco (com.facebook.fresco, served as AARs, but its image pipeline is native code that does not load
 * under Robolectric), written from this app's callers. It hands
 * on to Android's BitmapFactory (see SimpleDraweeView). */
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class PipelineDraweeControllerBuilder {
    private ImageRequest imageRequest;
    private ControllerListener listener;

    PipelineDraweeControllerBuilder() {}

    /** Nothing to reuse here: each controller only holds its request. */
    public PipelineDraweeControllerBuilder setOldController(DraweeController oldController) { return this; }

    public PipelineDraweeControllerBuilder setImageRequest(ImageRequest imageRequest) {
        this.imageRequest = imageRequest;
        return this;
    }

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        this.imageRequest = uri == null ? null : ImageRequestBuilder.newBuilderWithSource(uri).build();
        return this;
    }

    /** BitmapFactory gives still images only: there is no animation to play. */
    public PipelineDraweeControllerBuilder setAutoPlayAnimations(boolean autoPlay) { return this; }

    public PipelineDraweeControllerBuilder setControllerListener(ControllerListener listener) {
        this.listener = listener;
        return this;
    }

    public AbstractDraweeController build() { return new AbstractDraweeController(imageRequest, listener); }
}
