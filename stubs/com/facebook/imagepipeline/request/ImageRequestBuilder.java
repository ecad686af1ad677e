/* Stand-in for Fresco (com.facebook.fresco, served as AARs, but its image pipeline is native code that does not load
 * under Robolectric), written from this app's callers. It hands
 * on to Android's BitmapFactory: a local image (file/content Uri) is decoded at once, downsampled to the
 * ResizeOptions; an http(s) image is fetched and decoded on a worker thread and shown on the main thread. */
package com.facebook.imagepipeline.request;

import android.net.Uri;

import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;

public class ImageRequestBuilder {
    private final Uri sourceUri;
    private ResizeOptions resizeOptions;

    private ImageRequestBuilder(Uri sourceUri) { this.sourceUri = sourceUri; }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) { return new ImageRequestBuilder(uri); }

    public ImageRequestBuilder setResizeOptions(ResizeOptions resizeOptions) {
        this.resizeOptions = resizeOptions;
        return this;
    }

    /** BitmapFactory decodes a still image in any case. */
    public ImageRequestBuilder setImageDecodeOptions(ImageDecodeOptions options) { return this; }

    /** There is no progressive or thumbnail stage here: the image shows once decoded. */
    public ImageRequestBuilder setLocalThumbnailPreviewsEnabled(boolean enabled) { return this; }

    public ImageRequest build() { return new ImageRequest(sourceUri, resizeOptions); }
}
