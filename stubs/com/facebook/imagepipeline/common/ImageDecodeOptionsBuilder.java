/* Stand-in for Fresco (com.facebook.fresco, served as AARs, but its image pipeline is native code that does not load
 * under Robolectric), written from this app's callers. It hands
 * on to Android's BitmapFactory: a local image (file/content Uri) is decoded at once, downsampled to the
 * ResizeOptions; an http(s) image is fetched and decoded on a worker thread and shown on the main thread. */
package com.facebook.imagepipeline.common;

public class ImageDecodeOptionsBuilder {
    boolean forceStaticImage;

    public ImageDecodeOptionsBuilder setForceStaticImage(boolean forceStaticImage) {
        this.forceStaticImage = forceStaticImage;
        return this;
    }
}
