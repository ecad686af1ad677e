/*
 * Shows one image and hands it back to the caller or into a message thread. Creation reads the
 * launching intent: share mode brings a file and recipients, while the ACTION extra opens the
 * gallery or camera, or names a file to copy. Picked or captured content is copied into a new
 * file, and init then shows it either as a decoded bitmap in the pinch view or through a Fresco
 * drawee controller. The send button runs sendImage, which for bitmaps saves first. imageFile,
 * imagePath and imageUri are shared across these steps, and a non-empty action makes back
 * re-launch the picker or camera.
 */
package com.sydera.myids.messaging.picturemessage.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.branding.BrandResources;
import app.log.SecureLog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.attachment.PictureHandler;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.picturemessage.photoview.PinchImageView;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.ui.util.PhotoFileHelper;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ThemeUtils;

import com.facebook.imagepipeline.image.ImageInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Shows a captured, picked or copied image and saves, returns or sends it.
 */
public class ImageProcessingActivity extends MAMAppCompatActivity {
    /**
     * Request codes passed to startActivityForResult and matched again in onMAMActivityResult to
     * tell a gallery result from a camera result.
     */
    public static final int REQUEST_PICK_IMAGE = 1;
    public static final int REQUEST_CAPTURE_IMAGE = 2;
    /**
     * Result extras written by finishWithError, so a caller can tell an error from a plain cancel.
     */
    public static final String ERROR_KEY = "error";
    public static final String ERROR_MSG_KEY = "error_msg";
    public static final String TAG = "ImageProcessingActivity";
    /**
     * One format is used both for measuring the size and for writing the file, so the size check
     * reflects the bytes that saveImage writes.
     */
    private final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * Filled only in share mode; sendImage opens a thread only when this list is non-empty.
     */
    ArrayList<RecipientContact> recipients;
    private PinchImageView pinchImageView;
    private SimpleDraweeView gifImageView;
    private LinearLayout gifImageViewLayout;
    /**
     * Set once init has decoded a bitmap into the pinch view; together with imageSet it decides
     * whether the send button may send.
     */
    private boolean imageLoaded;
    /**
     * Holds the ACTION extra. Gallery and camera launches leave it set, which makes back re-launch
     * them; the copy action and a drawee failure clear it so back closes normally.
     */
    private String action;
    private Uri imageUri = null;
    /**
     * The file currently shown or being written; it is saved in the instance state so a camera
     * result still finds its target after recreation.
     */
    private File imageFile;
    private boolean isShareImage = false;
    /**
     * Set as soon as a drawee controller is attached, before the image has loaded; sendImage then
     * skips saveImage and sends the copied file unchanged.
     */
    private boolean imageSet = false;
    private ContentResolver contentResolver;
    /**
     * Animation handed over by the Fresco listener; kept so back can stop it.
     */
    private Animatable animation;
    private String imagePath;

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read; a
     * 2500-byte stream is written as 1024, 1024 and 452 bytes. Neither stream is closed here, so
     * callers close both.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Either of the two conditions below sets FLAG_SECURE, which keeps the window out of
        // screenshots and screen recording; both apply only while SecureLog is disabled.
        if (SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (SecureLog.isDisabled() && DeviceUtil.isValritorApp() && !FlavorUtils.isMamProtected(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_image_crop);
        AppBarLayout appbar = findViewById(R.id.appbar);
        appbar.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
        final Toolbar toolbar = findViewById(R.id.toolbar);
        final boolean isLightTheme = ThemeUtils.isDarkTheme();
        setSupportActionBar(toolbar);

        if (!isLightTheme)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.navigation_bar_back_dark);
        else
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.navigation_bar_back_light);
        toolbar.setTitle(R.string.processing);
        toolbar.setTitleTextColor(ThemeUtils.isDarkTheme()?Color.BLACK:Color.WHITE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pinchImageView = (PinchImageView) findViewById(R.id.iv_photo);
        gifImageView = (SimpleDraweeView) findViewById(R.id.gifImageView);
        gifImageViewLayout = (LinearLayout) findViewById(R.id.gifImageViewLayout);
        FloatingActionButton msgSendButton = (FloatingActionButton) findViewById(R.id.send_message_layout);
        msgSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageLoaded || imageSet)
                    sendImage();
                else
                    Toast.makeText(ImageProcessingActivity.this, getString(R.string.send_unsupported_img), Toast.LENGTH_LONG).show();
            }
        });
        // In share mode the file comes with the intent, so imageUri is known before init runs and
        // the image is shown without launching any picker.
        isShareImage = getIntent().getExtras().getBoolean("shareImage");
        if (isShareImage) {
            recipients = getIntent().getExtras().getParcelableArrayList("PhoneNumber");
            String imgUri = getIntent().getStringExtra("imgUri");
            imageFile = (File) getIntent().getExtras().get("imageFile");
            imagePath = imageFile.getPath();
            imageUri = PictureHandler.getUriFromPath(imagePath);
        }

        // Restores the camera's target file, because the capture result handler reads imageFile to
        // find the photo.
        if (savedInstanceState != null && savedInstanceState.getSerializable("imageFile") != null) {
            imageFile = (File) savedInstanceState.getSerializable("imageFile");
        }
        // restoreState is only present after onMAMSaveInstanceState, so a recreated activity does
        // not open the gallery or camera a second time.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("restoreState")) {
            action = getIntent().getStringExtra("ACTION");
            processAction();
        }
        // For gallery and camera launches imageUri is still null here, so init does nothing; it
        // runs again from onMAMActivityResult once a file exists.
        init();
    }

    @Override
    public void onMAMSaveInstanceState(Bundle outState) {
        super.onMAMSaveInstanceState(outState);
        // Marks the bundle so onMAMCreate skips processAction on recreation.
        outState.putBoolean("restoreState", true);
        outState.putSerializable("imageFile", imageFile);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Picks the drawee path or decodes a sampled bitmap. A null bitmap or any exception shows a
     * toast and calls onBackPressed, which re-opens the picker or camera while action is set and
     * otherwise closes the screen.
     */
    private void init() {
        if (imageUri != null) {
            // type 3 images are shown in the drawee view
            if (PictureHandler.getDataType(imageUri) == 3) {
                loadGif();
            } else {
                try {
                    Bitmap bitmap = PictureHandler.getInstance().decodeSampled(this, imageUri);
                    if (bitmap != null) {
                        imageLoaded = true;
                        pinchImageView.setImageBitmap(bitmap);
                    } else {
                        Toast.makeText(ImageProcessingActivity.this, getString(R.string.view_unsupported_img), Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }
                } catch (Exception e) {
                    SecureLog.info(TAG, e.getMessage() + "");
                    Toast.makeText(ImageProcessingActivity.this, getString(R.string.view_unsupported_img), Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
            }
        }
    }

    /**
     * Removes the ACTION extra from the intent but keeps the field. Gallery and camera leave
     * action set for the pending result, while the copy case clears it because its file already
     * exists.
     */
    private void processAction() {
        if (!TextUtils.isEmpty(action)) {
            getIntent().removeExtra("ACTION");
            switch (action) {
                case "action-gallery": {
                    openGallery();
                    return;
                }
                case "action-camera": {
                    openCamera();
                    break;
                }
                case "action-copy": {
                    String sourcePath = getIntent().getExtras().getString("image-path");
                    imageFile = new File(sourcePath);
                    imagePath = imageFile.getPath();
                    imageUri = PictureHandler.getUriFromPath(imagePath);
                    action = null;
                    break;
                }
            }
        }
    }

    public Bitmap getBitmap() {
        return getDisplayedBitmap();
    }

    /**
     * Casts the pinch view's drawable to BitmapDrawable, which matches what init sets through
     * setImageBitmap.
     */
    private Bitmap getDisplayedBitmap() {
        if (pinchImageView == null)
            return null;
        else {
            BitmapDrawable drawable = (BitmapDrawable) pinchImageView.getDrawable();
            return drawable.getBitmap();
        }
    }

    /**
     * Hides the pinch view and shows the drawee. Autoplay is off, so any animation is started by
     * controllerListener through updateViewSize once the final image is set.
     */
    private void loadGif() {
        if (imageUri != null && !TextUtils.isEmpty(imageUri.toString())) {
            pinchImageView.setVisibility(View.GONE);
            gifImageViewLayout.setVisibility(View.VISIBLE);
            com.facebook.drawee.controller.AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(imageUri)
                    .setAutoPlayAnimations(false)
                    .setControllerListener(controllerListener)
                    .build();
            gifImageView.setController(controller);
            imageSet = true;
        }
    }

    private void openGallery() {
        Intent intent;
        if (DeviceUtil.isValritorApp()) {
            intent = new Intent(Intent.ACTION_PICK);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }

        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(this, "No image source available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First compresses the shown bitmap in memory and rejects it when it exceeds the configured
     * maximum in megabytes. Otherwise it rewrites the bitmap as JPEG at quality 100 over imageUri
     * and asks the media scanner to index the file. It returns true only after writing; a null
     * imageUri, a missing file or an IOException give false.
     */
    private boolean saveImage() {
        contentResolver = ImageProcessingActivity.this.getContentResolver();
        Bitmap bitmap = getBitmap();

        float sizeMb = getBitmapSizeMb(bitmap);
        // The limit is compared in megabytes: 3,145,728 compressed bytes give 3.0, so a configured
        // maximum of 1 shows the alert and nothing is written.
        if (sizeMb > MyIDsApplication.getMainConfig().getSettings().getMaxMmsSize()) {
            AlertUtil.showOkAlert(getResources().getString(R.string.image_size_exceed), ImageProcessingActivity.this);
            return false;
        }
        if (imageUri != null) {
            if (imageFile.exists()) {
                OutputStream output = null;
                try {
                    output = MAMContentResolverManagement.openOutputStream(contentResolver, imageUri);
                    // A null stream skips the write and scan but still reaches the recycle and
                    // returns true.
                    if (output != null) {
                        bitmap.compress(compressFormat, 100, output);
                        MediaScannerConnection.scanFile(this, new String[]{imageFile.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                    }
                    // Detaches the bitmap from the view before recycling it. sendImage finishes the
                    // activity right after.
                    pinchImageView.setImageDrawable(null);
                    bitmap.recycle();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(output);
                }
            }
        } else {
            Log.e(TAG, "not defined image url");
            return false;
        }
        return false;
    }

    /**
     * With imageSet the GIF file is sent as copied, without recompressing. In share mode a thread
     * with id 0 is opened only when picture messages are enabled and recipients exist; otherwise
     * the path goes back as the RESULT_OK data. Every successful branch ends in finish.
     */
    private void sendImage() {
        boolean saveStatus = false;
        if (!imageSet) {
            saveStatus = saveImage();
        } else {
            saveStatus = true;
        }
        if (saveStatus || imageSet) {

            if (isShareImage) {
                if (MyIDsApplication.getMainConfig().getSettings().isPictureMessageEnabled()) {
                    if (recipients != null && recipients.size() > 0) {
                        MessageUtils.openThread(0L, this, null, recipients, imagePath);
                    }
                } else {
                    MessageHelper.getInstance().showPictureDisabledToast(this);
                }
            } else {
                Intent intent = new Intent();
                intent.putExtra("image-path", imagePath);
                setResult(Activity.RESULT_OK, intent);
            }

            finish();
        } else {
            Toast.makeText(ImageProcessingActivity.this, "Unable to save Image into your device.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the target file before launching so onMAMActivityResult can read the photo from
     * imageFile. A FileProvider URI is built only while external storage is mounted; otherwise
     * EXTRA_OUTPUT carries null.
     */
    private void openCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        try {
            File file = PictureHandler.getInstance().createFile(null, false);
            imageFile = file;
            Uri outputUri = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())) {
                // FileProvider resolves this authority against a provider declared for the app, so
                // the suffix must match that declaration.
                outputUri = androidx.core.content.FileProvider.getUriForFile(this, this
                                .getApplicationContext().getPackageName() + ".my.package.name.provider",
                        imageFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
        } catch (ActivityNotFoundException anfe) {
            Log.e(TAG, "Can't take picture", anfe);
            Toast.makeText(this, "Can't take picture", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores null and swallows every Throwable raised by close, so it can be used in finally
     * blocks without hiding the original exception.
     */
    public void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Finishes with RESULT_CANCELED plus error set to true and the optional message;
     * cancelAndFinish uses the same result code without these extras.
     */
    public void finishWithError(String errorMsg) {
        Intent data = new Intent();
        data.putExtra(ERROR_KEY, true);
        if (errorMsg != null) {
            data.putExtra(ERROR_MSG_KEY, errorMsg);
        }
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * While action is set, back deletes the unfinished file and runs processAction again, so the
     * user returns to the gallery or camera instead of leaving. Any exception on that path is
     * ignored. Without action the usual back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
        if (!TextUtils.isEmpty(action)) {
            try {
                if ((imageFile != null) && imageFile.exists()) {
                    imageFile.delete();
                }
                processAction();
            } catch (Exception e) {
                //Ignore
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both branches set PhotoFileHelper.photoCaptured before handling the result code.
     */
    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);
        SecureLog.info(TAG, "onActivityResult");
        // After a capture the pinch view is shown, because camera output is always decoded as a
        // bitmap by init.
        if (requestCode == REQUEST_CAPTURE_IMAGE) {
            pinchImageView.setVisibility(View.VISIBLE);
            gifImageViewLayout.setVisibility(View.GONE);
            PhotoFileHelper.photoCaptured = true;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The camera wrote into imageFile, so the URI comes from that path rather than
                    // from the returned data.
                    imagePath = imageFile.getPath();
                    imageUri = PictureHandler.getUriFromPath(imagePath);
                    init();
                    break;
                case Activity.RESULT_CANCELED:
                    cancelAndFinish();
                    break;
                default:
                    finishWithError("Error while opening the image file. Please try again.");
            }
        } else if (requestCode == REQUEST_PICK_IMAGE) {
            PhotoFileHelper.photoCaptured = true;
            if (resultCode == RESULT_CANCELED) {
                cancelAndFinish();
            } else if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri uri = data.getData();
                    String mime = MAMContentResolverManagement.getType(getContentResolver(), uri);
                    SecureLog.debug(TAG, "mime  : " + mime);
                    // Unknown or non-GIF content is copied into a fresh file so saveImage can
                    // later overwrite it through a file URI.
                    if (TextUtils.isEmpty(mime) || !mime.equalsIgnoreCase("image/gif")) {
                        pinchImageView.setVisibility(View.VISIBLE);
                        gifImageViewLayout.setVisibility(View.GONE);
                        imageFile = PictureHandler.getInstance().createFile(null, false);
                        InputStream inputStream = null;
                        FileOutputStream outputStream = null;
                        try {
                            inputStream = MAMContentResolverManagement.openInputStream(getContentResolver(), data.getData());
                            outputStream = new FileOutputStream(imageFile);
                            copyStream(inputStream, outputStream);
                            outputStream.close();
                            inputStream.close();
                            imagePath = imageFile.getPath();
                            imageUri = PictureHandler.getUriFromPath(imagePath);
                            init();
                        } catch (Exception e) {
                            SecureLog.error(TAG, "InputStream : " + e.getMessage());
                            finishWithError("Error while opening the image file. Please try again.");
                        } finally {
                            closeQuietly(outputStream);
                            if (inputStream != null)
                                inputStream.close();
                        }
                    } else {
                        // First pass over the GIF only measures its size. If it is over the limit,
                        // back re-launches the gallery because action is still set. An exception
                        // here is only logged, and copying goes ahead.
                        InputStream inputStream = null;
                        try {
                            inputStream = MAMContentResolverManagement.openInputStream(getContentResolver(), data.getData());
                            float sizeMb = PictureHandler.getInstance().getGifSizeMb(inputStream);
                            if (sizeMb > MyIDsApplication.getMainConfig().getSettings().getMaxMmsSize()) {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                Toast.makeText(ImageProcessingActivity.this, "File size exceeded the limit", Toast.LENGTH_LONG).show();
                                onBackPressed();
                                return;
                            }
                        } catch (Exception e) {
                            SecureLog.error(TAG, "InputStream : " + e.getMessage());
                        } finally {
                            if (inputStream != null)
                                inputStream.close();
                        }
                        // The stream is opened again because the size measurement has already read
                        // the first one.
                        inputStream = null;
                        FileOutputStream outputStream = null;
                        try {
                            inputStream = MAMContentResolverManagement.openInputStream(getContentResolver(), data.getData());
                            imageFile = PictureHandler.getInstance().createFile(null, true);
                            outputStream = new FileOutputStream(imageFile);
                            copyStream(inputStream, outputStream);
                            outputStream.close();
                            inputStream.close();
                            // The views switch only after the copy has succeeded, so a failed copy
                            // leaves the previous view as it was.
                            pinchImageView.setVisibility(View.GONE);
                            gifImageViewLayout.setVisibility(View.VISIBLE);
                            imagePath = imageFile.getPath();
                            imageUri = PictureHandler.getUriFromPath(imagePath);
                            com.facebook.drawee.controller.AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(imageUri)
                                    .setAutoPlayAnimations(false)
                                    .setControllerListener(controllerListener)
                                    .build();
                            gifImageView.setController(controller);
                            imageSet = true;
                        } catch (Exception e) {
                            SecureLog.error(TAG, "InputStream : " + e.getMessage());
                        } finally {
                            closeQuietly(outputStream);
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    finishWithError("Error while opening the image file. Please try again.");
                    SecureLog.error(TAG, e.getMessage() + "");
                }
            } else {
                finishWithError("Error while opening the image file. Please try again.");
            }
        }
    }

    /**
     * Measures the size by compressing to memory and dividing by 1,048,576; 524,288 bytes give
     * 0.5. A null or recycled bitmap, or any exception, returns 0, which always passes the size
     * check.
     */
    float getBitmapSizeMb(Bitmap bitmap) {
        float sizeMb = 0f;
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(compressFormat, 100, out);
                int size = out.size();
                sizeMb = size / (float) (1024 * 1024);
                SecureLog.debug(TAG, "ImageSize MB : " + sizeMb);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception :" + e.getMessage());
        }
        return sizeMb;
    }

    /**
     * Fixes the drawee width to the screen width and sets width divided by height as its aspect
     * ratio, so the view's height follows the image's proportions: a 400x200 image on a
     * 1080-pixel-wide screen gives a ratio of 2.0 and a height of 540. Because autoplay is off,
     * the animation is stored and started here.
     */
    void updateViewSize(@Nullable ImageInfo imageInfo, Animatable anim) {
        if (imageInfo != null) {
            SecureLog.info(TAG, "updateViewSize : " + imageInfo.getQualityInfo().getQuality());
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels;
            gifImageView.getLayoutParams().width = width;
            gifImageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            gifImageView.setAspectRatio((float) imageInfo.getWidth() / (float) imageInfo.getHeight());
        }
        if (anim != null) {
            animation = anim;
            anim.start();
        }

    }

    /**
     * Finishes with RESULT_CANCELED and an empty intent, with no error extra.
     */
    public void cancelAndFinish() {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Shared by loadGif and the GIF pick path. Intermediate images only resize the view, while the
     * final image also starts any animation.
     */
    private com.facebook.drawee.controller.ControllerListener controllerListener = new com.facebook.drawee.controller.BaseControllerListener<ImageInfo>() {
        @Override
        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
            updateViewSize(imageInfo, null);
        }

        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
            updateViewSize(imageInfo, anim);
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
            Toast.makeText(ImageProcessingActivity.this, getString(R.string.send_unsupported_file), Toast.LENGTH_LONG).show();
            // Clearing action first makes the following onBackPressed close the screen instead of
            // re-launching the gallery or camera.
            action = null;
            onBackPressed();
        }
    };

}
