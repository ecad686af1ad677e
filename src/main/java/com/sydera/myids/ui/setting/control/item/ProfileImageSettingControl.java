/*
 * Shows a profile picture as a setting and lets the user replace it with a gallery image. The
 * button sends an ACTION_PICK request with code 200, and the chosen Uri comes in through
 * onImagePicked, which runs ProfileImageLoadTask. In the background the task decodes the image,
 * turns it upright from its EXIF rotation, and shrinks it to a 240 dp square thumbnail when it is
 * larger. It then writes the thumbnail as a PNG under the app's data directory and saves that file
 * path as the setting value. onSettingLoad later decodes a saved path the same way, and both paths
 * show the progress bar while loading and the image once a bitmap is set.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.util.ImageUtil;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProfileImageSettingControl extends SettingBase {
    private static final String TAG = "SettingProfileImage";
    private Button changeImageButton;
    private ImageView profileImage;
    private ImageView secondaryImage;
    private ProgressBar progressBar;
    /**
     * When true, processPickedImage also writes the full-size rotated image to UserPhoto before
     * the thumbnail is made.
     */
    private boolean saveFullImage = false;
    /**
     * Field initialisers run before the constructor body, so this registers with the default
     * EventBus as soon as the control is created.
     */
    private ProfileImageEventSubscriber eventSubscriber = new ProfileImageEventSubscriber();

    /**
     * Looks up the child views right after the base class is built with the setting_profile_image
     * layout; the image methods below dereference those fields.
     */
    public ProfileImageSettingControl(Context context, SettingItem controlId) {
        super(context, controlId, R.layout.setting_profile_image);
        inflateLayout(context);
    }

    /**
     * Uses the 160 dpi baseline and the system display density, rounded to whole pixels; at 480
     * dpi, 240 dp gives 240 × 3 = 720 px.
     */
    private float dpToPx(float dp) {
        float densityDpi = (float) Resources.getSystem().getDisplayMetrics().densityDpi;
        return (float) Math.round(dp * (densityDpi / 160.0f));
    }

    /**
     * Scales each axis on its own, so the result is exactly iMaxWidth by iMaxHeight and the aspect
     * ratio is not kept. A 1000×500 source with a 480×480 box gets factors 0.48 and 0.96 and comes
     * out 480×480. A zero-size source returns null.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int iMaxWidth, int iMaxHeight) {
        Bitmap bitmapNew = null;

        int iSrcWidth = bitmap.getWidth();
        int iSrcHeight = bitmap.getHeight();

        if (iSrcWidth != 0 && iSrcHeight != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(((float) iMaxWidth / (float) iSrcWidth), ((float) iMaxHeight / (float) iSrcHeight));
            // "RECREATE" THE NEW BITMAP
            bitmapNew = Bitmap.createBitmap(bitmap, 0, 0, iSrcWidth, iSrcHeight, matrix, false);
            // The input is recycled here, so callers must not draw or save the original bitmap
            // after this call.
            bitmap.recycle();
        }

        return bitmapNew;
    }

    /**
     * Returns null for a null or empty path; otherwise BitmapFactory returns null when the file is
     * missing or is not a decodable image.
     */
    private Bitmap decodeImage(String path) {
        Bitmap bitmap = null;
        if (path != null && (path == null || path.length() != 0)) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        return bitmap;
    }

    /**
     * An empty path leaves the current picture; a path that fails to decode sets a null bitmap,
     * which clears the view.
     */
    private void setProfileImage(String path) {
        if (!TextUtils.isEmpty(path)) {
            this.profileImage.setImageBitmap(decodeImage(path));
        }
    }

    /**
     * Called from the load task's background thread. Returns the path of the last file written, or
     * null when the Uri is null or empty, the stream cannot be opened, or the data cannot be
     * decoded.
     */
    private String processPickedImage(Uri imageUri, int iMaxWidth, int iMaxHeight) {
        String path = null;
        if (imageUri != null && (imageUri.toString() == null || imageUri.toString().length() != 0)) {
            // The EXIF rotation is read first, and the decoded pixels are later rotated by that
            // many degrees so the saved image appears upright.
            int iRotate = ImageUtil.getExifRotation(this.activity, imageUri);
            InputStream inputStream = null;
            try {
                inputStream = MAMContentResolverManagement.openInputStream(this.activity.getContentResolver(), imageUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (inputStream != null) {
                Bitmap originalImage = BitmapFactory.decodeStream(inputStream);
                try {
                    // The stream is closed as soon as decoding ends; a close failure is only
                    // printed and processing goes on.
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (originalImage != null) {
                    if (iRotate != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(iRotate);
                        originalImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
                    }

                    Bitmap imageFull = originalImage;
                    String dataDir = this.activity.getApplicationInfo().dataDir;
                    // The full image must be written before any scaling, because scaleBitmap
                    // recycles its input.
                    if (saveFullImage) {
                        path = dataDir + "/UserPhoto";
                        saveBitmapToFile(path, imageFull);
                    }

                    Bitmap imageThumbnail = imageFull;
                    // Only images wider or taller than the box are scaled. With a 720 px box, a
                    // 300×200 picture is written unchanged as the thumbnail.
                    if (imageFull.getWidth() > iMaxWidth || imageFull.getHeight() > iMaxHeight) {
                        imageThumbnail = scaleBitmap(imageFull, iMaxWidth, iMaxHeight);
                    }

                    if (imageThumbnail != null) {
                        // This replaces any full-image path, so whenever a thumbnail is written
                        // the returned path names the thumbnail.
                        path = dataDir + "/UserPhotoThumb";
                        saveBitmapToFile(path, imageThumbnail);
                    }
                }
            }
        }
        return path;
    }

    /**
     * Overwrites any existing file. Failures are printed and a partly written file is removed, so
     * the caller still returns the path even if writing failed. PNG is lossless, so the quality
     * value of 100 has no effect.
     */
    private void saveBitmapToFile(String path, Bitmap image) {
        if (image != null) {
            FileOutputStream outputStream = null;
            boolean saved = false;
            try {
                // If the file cannot be opened, outputStream stays null and the finally block
                // skips both close and delete.
                outputStream = new FileOutputStream(path);
                saved = image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // A failed close counts as a failed write, so the file is deleted below.
                        saved = false;
                        e.printStackTrace();
                    }
                    if (!saved) {
                        new File(path).delete();
                    }

                }
            }
        }
    }

    @Override
    protected boolean useMessageHandler() {
        return true;
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
        // Request code 200 marks this pick in the activity's result; the chosen Uri enters this
        // control through onImagePicked.
        this.changeImageButton = (Button) findViewById(R.id.setting_profile_change_image);
        this.changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                activity.startActivityForResult(photoPickerIntent, 200);
            }
        });

        this.progressBar = (ProgressBar) findViewById(R.id.setting_profile_image_progress);
        // The progress bar stays visible and the image hidden until onSettingLoad runs.
        this.progressBar.setVisibility(View.VISIBLE);
        this.profileImage = (ImageView) findViewById(R.id.setting_profile_image);
        this.profileImage.setVisibility(View.GONE);
    }

    @Override
    protected void onSettingLoad(String val) {
        SecureLog.debug(TAG, "onSettingLoad() - " + toString() + "  val: " + val);
        super.onSettingLoad(val);
        if (!TextUtils.isEmpty(val)) {
            setProfileImage(val);
        }
        this.profileImage.setVisibility(View.VISIBLE);
        if (this.secondaryImage != null) {
            this.secondaryImage.setVisibility(View.VISIBLE);
        }
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * A null Uri is ignored; each non-null pick starts a new load task that replaces the shown
     * picture when it finishes.
     */
    public void onImagePicked(Uri pickedImage) {
        if (pickedImage != null) {
            new ProfileImageLoadTask(this.profileImage).execute(new Uri[]{pickedImage});
        }
    }

    /**
     * Holds a registration with the default EventBus. A failed register is printed and the object
     * is still created; unregister drops the registration.
     */
    private class ProfileImageEventSubscriber {
        ProfileImageEventSubscriber() {
            try {
                EventBus.getDefault().register(this);
            } catch (EventBusException e) {
                e.printStackTrace();
            }
        }

        public void unregister() {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Pre- and post-execute run on the UI thread and toggle the spinner and image, while
     * doInBackground does all file and decode work.
     */
    private class ProfileImageLoadTask extends AsyncTask<Uri, Integer, Bitmap> {
        private final int thumbHeight;
        private final int thumbWidth;
        private final ImageView target;

        /**
         * The thumbnail box is 240 dp square, converted to pixels once for each task.
         */
        ProfileImageLoadTask(ImageView target) {
            this.target = target;
            this.thumbWidth = (int) dpToPx(240.0f);
            this.thumbHeight = (int) dpToPx(240.0f);
        }

        @Override
        protected Bitmap doInBackground(Uri... uri) {
            SecureLog.debug(ProfileImageSettingControl.TAG, "Image: " + uri[0].getPath());
            String sImagePath = ProfileImageSettingControl.this.processPickedImage(uri[0], this.thumbWidth, this.thumbHeight);
            if (sImagePath != null && new File(sImagePath).isFile()) {
                ProfileImageSettingControl.this.saveValue(sImagePath);
            }
            return ProfileImageSettingControl.this.decodeImage(sImagePath);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result clears the image view, but the view is still made visible.
            this.target.setImageBitmap(result);
            this.target.setVisibility(View.VISIBLE);
            ProfileImageSettingControl.this.progressBar.setVisibility(View.GONE);
            if (ProfileImageSettingControl.this.secondaryImage != null) {
                ProfileImageSettingControl.this.secondaryImage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            ProfileImageSettingControl.this.progressBar.setVisibility(View.VISIBLE);
            if (ProfileImageSettingControl.this.secondaryImage != null) {
                ProfileImageSettingControl.this.secondaryImage.setVisibility(View.GONE);
            }
            this.target.setVisibility(View.GONE);
        }
    }
}
