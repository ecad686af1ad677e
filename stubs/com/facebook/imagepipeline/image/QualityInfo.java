/* Stand-in for Fresco (com.facebook.fresco, served as AARs, but its image pipeline is native code that does not load
 * under Robolectric), written from this app's callers. It hands
 * on to Android's BitmapFactory (see SimpleDraweeView). */
package com.facebook.imagepipeline.image;

public interface QualityInfo {
    int getQuality();
}
