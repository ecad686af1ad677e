/* Stand-in for Fresco (com.facebook.fresco, served as AARs, but its image pipeline is native code that does not load
 * under Robolectric), written from this app's callers. It hands
 * on to Android's BitmapFactory (see SimpleDraweeView). */
package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;

public class BaseControllerListener<INFO> implements ControllerListener<INFO> {
    @Override public void onFinalImageSet(String id, INFO imageInfo, Animatable animatable) {}

    @Override public void onIntermediateImageSet(String id, INFO imageInfo) {}

    @Override public void onFailure(String id, Throwable throwable) {}
}
