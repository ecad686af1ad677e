/* Stand-in for Fresco (com.facebook.fresco, served as AARs, but its image pipeline is native code that does not load
 * under Robolectric), written from this app's callers. It hands
 * on to Android's BitmapFactory: a local image (file/content Uri) is decoded at once, downsampled to the
 * ResizeOptions; an http(s) image is fetched and decoded on a worker thread and shown on the main thread. */
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {
    private static final String TAG = "SimpleDraweeView";

    private DraweeController controller;
    private float aspectRatio;

    public SimpleDraweeView(Context context) { super(context); }

    public SimpleDraweeView(Context context, AttributeSet attrs) { super(context, attrs); }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public DraweeController getController() { return controller; }

    public void setController(DraweeController controller) {
        this.controller = controller;
        ImageRequest request = controller == null ? null : controller.getImageRequest();
        if (request == null || request.getSourceUri() == null) {
            setImageDrawable(null);
            return;
        }
        Uri uri = request.getSourceUri();
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            new Thread(() -> {
                final Bitmap bitmap;
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    bitmap = decode(readAll(in), request.getResizeOptions());
                } catch (IOException e) {
                    Log.w(TAG, "can't fetch " + uri + ": " + e);
                    post(() -> { if (this.controller == controller) fail(controller, e); });
                    return;
                }
                post(() -> { if (this.controller == controller) show(controller, bitmap); });
            }).start();
        } else {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                show(controller, decode(readAll(in), request.getResizeOptions()));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "can't read " + uri + ": " + e);
                setImageDrawable(null);
                fail(controller, e);
            }
        }
    }

    /** Width / height of the view: the height follows the measured width. */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio > 0 && getMeasuredWidth() > 0) {
            setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredWidth() / aspectRatio));
        }
    }

    /** Tells the controller's listener that the image could not be had. */
    private static void fail(DraweeController controller, Throwable error) {
        if (!(controller instanceof AbstractDraweeController)) return;
        AbstractDraweeController c = (AbstractDraweeController) controller;
        if (c.getControllerListener() != null) c.getControllerListener().onFailure(c.getId(), error);
    }

    /** Shows the image and tells the controller's listener, as the pipeline does once the final image is set. */
    @SuppressWarnings("unchecked")
    private void show(DraweeController controller, Bitmap bitmap) {
        setImageBitmap(bitmap);
        if (bitmap == null) {
            fail(controller, new IOException("not an image BitmapFactory can decode"));
            return;
        }
        if (!(controller instanceof AbstractDraweeController)) return;
        AbstractDraweeController c = (AbstractDraweeController) controller;
        ControllerListener listener = c.getControllerListener();
        if (listener == null) return;
        final int width = bitmap.getWidth(), height = bitmap.getHeight();
        listener.onFinalImageSet(c.getId(), new ImageInfo() {
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            /** A fully decoded image: the best quality there is. */
            @Override public QualityInfo getQualityInfo() { return () -> Integer.MAX_VALUE; }
        }, null);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Decodes with the largest power-of-two downsampling that keeps the image at least the requested size. */
    private static Bitmap decode(byte[] data, ResizeOptions resize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (resize != null && resize.width > 0 && resize.height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= resize.width && options.outHeight / (sample * 2) >= resize.height) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
    }
}
