/* Stand-in for Fresco (com.facebook.fresco, served as AARs, but its image pipeline is native code that does not load
 * under Robolectric), written from this app's callers. It hands
 * on to Android's BitmapFactory (see SimpleDraweeView). */
package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;

public interface ControllerListener<INFO> {
    /** The image is shown; animatable is null (BitmapFactory gives still images only). */
    void onFinalImageSet(String id, INFO imageInfo, Animatable animatable);

    /** Not called here: there is no intermediate (progressive) image. */
    void onIntermediateImageSet(String id, INFO imageInfo);

    /** The image could not be read or decoded. */
    void onFailure(String id, Throwable throwable);
}
