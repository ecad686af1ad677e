/*
 * Shows a user-chosen image in an ImageView by loading it on a background AsyncTask. The task
 * opens the Uri through Intune's MAM content resolver, decodes it, writes the full image and a
 * thumbnail of at most 80 by 80 dp as PNG files in the app's data directory, then decodes the
 * thumbnail file for the view. The view is hidden while loading and shown afterwards, with a null
 * bitmap when a step fails. Both files have fixed names, so each load overwrites the previous
 * photo.
 */
package app.branding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UserPhotoLoader {
    public static final int THUMB_WIDTH = 80;
    public static final int THUMB_HEIGHT = 80;
    public static final String PHOTO_FILE_NAME = "UserPhoto";
    public static final String PHOTO_THUMB_FILE_NAME = "UserPhotoThumb";
    public static final String CONTACTS_PHOTO_KEY = "display_photo";
    public static final String CONTACTS_PACKAGE ="com.android.contacts";


    /**
     * Scales by densityDpi over the 160 dpi baseline and rounds: 80 dp on a 480 dpi screen gives
     * 240 px. Uses the system display metrics, not the view's.
     */
    private static float dpToPx(float dpValue){
        return Math.round(dpValue * ((float) Resources.getSystem().getDisplayMetrics().densityDpi/DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Stretches to exactly width by height without keeping aspect ratio: 1000 by 500 into 240 by
     * 240 scales by 0.24 and 0.48. Recycles the source, so callers must be done with it first;
     * zero-size input returns null.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height){
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        if(bitmapWidth == 0 || bitmapHeight == 0)
            return null;

        Matrix matrix = new Matrix();

        float scaleWidth = ((float)width) / bitmapWidth;
        float scaleHeight = ((float) height) / bitmapHeight;
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap thumb = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
        bitmap.recycle();

        return thumb;
    }

    private static Bitmap decodeFile(String filePath){
        if(filePath == null || filePath.length() == 0)
            return null;

        return BitmapFactory.decodeFile(filePath);
    }

    private static String saveThumbnail(Context context, Uri imageUri, int width, int height){
        if(imageUri == null || imageUri.toString().length() == 0)
            return null;

        InputStream imageStream = null;
        try {
            imageStream = MAMContentResolverManagement.openInputStream(context.getContentResolver(), imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(imageStream == null)
            return null;

        // Decodes at full resolution; null means the stream held no decodable image.
        Bitmap fullSizeImage = BitmapFactory.decodeStream(imageStream);

        try {
            imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(fullSizeImage == null)
            return null;

        // The full image must be saved before scaling, because scaleBitmap recycles it.
        String savePath = context.getApplicationInfo().dataDir;

        // Save the full size image
        saveBitmap(savePath + "/" + UserPhotoLoader.PHOTO_FILE_NAME, fullSizeImage);

        Bitmap thumbnail = fullSizeImage;
        // Shrinks only when a side exceeds the target; a 200 by 150 image with a 240 px target is
        // saved unchanged as the thumbnail.
        if(fullSizeImage.getWidth() > width || fullSizeImage.getHeight() > height){
            thumbnail = scaleBitmap(fullSizeImage, width, height);
        }

        String thumbPath = savePath + "/" + UserPhotoLoader.PHOTO_THUMB_FILE_NAME;
        saveBitmap(thumbPath, thumbnail);

        // Returned even if saveBitmap failed and deleted the file; decoding a missing file then
        // yields null.
        return thumbPath;
    }

    /**
     * Writes PNG, whose compression ignores the quality value. A failed write or close deletes the
     * file so no partial image is left behind.
     */
    private static void saveBitmap(String path, Bitmap bitmap){
        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(path);
            if(!bitmap.compress(Bitmap.CompressFormat.PNG,100, fos))
                throw new IOException("Bitmap compress failed");
        }catch (Exception e){
            e.printStackTrace();
            new File(path).delete();
        } finally {
            try {
                if(fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                new File(path).delete();
            }
        }
    }

    public static void loadInto(ImageView imageView, Uri path) {
        PhotoLoadTask photoLoader = new PhotoLoadTask(imageView);
        photoLoader.execute(path);
    }

    private static class PhotoLoadTask extends AsyncTask<Uri, Integer, Bitmap> {
        private final Context context;
        private final ImageView view;
        private final int thumbWidth;
        private final int thumbHeight;

        /**
         * Thumbnail size in pixels is fixed when the task is created.
         */
        PhotoLoadTask(ImageView view) {
            this.view = view;
            this.context = view.getContext();
            this.thumbWidth = (int) UserPhotoLoader.dpToPx(THUMB_WIDTH);
            this.thumbHeight = (int) UserPhotoLoader.dpToPx(THUMB_HEIGHT);
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            String thumbPath = new String("");
            // Only the first Uri is used.
            thumbPath = UserPhotoLoader.saveThumbnail(context, params[0], thumbWidth, thumbHeight);
            return decodeFile(thumbPath);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result clears the image, but the view is still made visible.
            view.setImageBitmap(result);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            view.setVisibility(View.GONE);
        }
    }
}
