/*
 * Shows one stored picture full screen and lets the user delete the message it belongs to. A
 * caller launches it through start with a file path and message id, and onMAMCreate reads both
 * back from the intent. Files whose PictureHandler data type is 3 go to the Fresco drawee, whose
 * listener sizes the view and starts any animation; every other file is decoded into the pinch
 * view. Confirming delete from the menu removes the record and hands the message id back to the
 * caller through finishWithResult.
 */
package com.sydera.myids.messaging.picturemessage.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.attachment.PictureHandler;
import com.sydera.myids.messaging.picturemessage.photoview.PinchImageView;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.log.SecureLog;
import com.facebook.imagepipeline.image.ImageInfo;

public class PreviewImageActivity extends MAMAppCompatActivity {
    public static final String TAG = "PreviewImageActivity";
    private static final int REQUEST_PREVIEW = 1;
    /**
     * Read from the "message_id" extra in onMAMCreate, or 0 when that extra is absent. The delete
     * menu uses it, and finishWithResult returns it to the caller.
     */
    long messageId;
    private PinchImageView photoView;
    private SimpleDraweeView gifView;
    private String filePath;
    /**
     * Holds the animation last passed to applyImage, so finishWithResult can stop it. It stays
     * null for still images and until the final image arrives.
     */
    private Animatable animatable;

    /**
     * The dialog is not cancelable, so only the two buttons close it. The activity closes only
     * when the record loads and is deleted; on an exception it logs and stays open. The record is
     * closed in every case.
     */
    private void showDeleteDialog(long messageId) {
        AlertDialog.Builder builder = new MAMAlertDialogBuilder(this);
        builder.setMessage(R.string.delete_picture_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An id of zero or less means no message was passed, so confirming does nothing
                // and leaves the dialog to close.
                if (messageId > 0) {
                    final MessageRecord msgRecord = new MessageRecord();
                    try {
                        if (msgRecord.loadById(messageId)) {
                            msgRecord.deleteById(msgRecord.getId());
                            finishWithResult();
                        }
                    } catch (Exception e) {
                        SecureLog.error(TAG, "Message delete " + e.getMessage());
                    } finally {
                        msgRecord.close();
                    }

                }
            }
        });
        builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * The context is cast to Activity for startActivityForResult, so callers must pass an
     * Activity. A null or empty path starts nothing.
     */
    public static void start(Context context, String filePath, long messageId) {
        if (!TextUtils.isEmpty(filePath)) {
            Intent intent = new Intent(context, PreviewImageActivity.class);
            intent.putExtra("filePath", filePath).
                    putExtra("message_id", messageId);
            ((Activity) context).startActivityForResult(intent, REQUEST_PREVIEW);
        }
    }

    /**
     * The result code is REQUEST_PREVIEW (1), so the caller's onActivityResult has to test for 1.
     * A running animation is stopped before the screen closes.
     */
    public void finishWithResult() {
        if (animatable != null && animatable.isRunning())
            animatable.stop();
        Intent data = new Intent();
        data.putExtra("message_id", messageId);
        setResult(REQUEST_PREVIEW, data);
        onBackPressed();
    }

    /**
     * Intermediate images are only sized. Only the final image brings an Animatable to start.
     */
    private com.facebook.drawee.controller.ControllerListener controllerListener = new com.facebook.drawee.controller.BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
            applyImage(imageInfo, anim);
        }

        @Override
        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
            applyImage(imageInfo, null);
        }
    };

    /**
     * The drawee takes the full screen width, and its height comes from the aspect ratio. For
     * example, a 400x300 image gives a ratio of 1.333, so on a 1080 px wide screen it is 810 px
     * tall. Auto-play is off in the builder, so the start call here is what plays an animation.
     */
    void applyImage(@Nullable ImageInfo imageInfo, Animatable anim) {
        if (imageInfo != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            gifView.getLayoutParams().width = screenWidth;
            gifView.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
            gifView.setAspectRatio((float) imageInfo.getWidth() / (float) imageInfo.getHeight());
        }
        if (anim != null) {
            animatable = anim;
            anim.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preview_image_menu, menu);
        if (ThemeUtils.isDarkTheme()) {
            menu.findItem(R.id.delete_image)
                    .setIcon(getDrawable(R.drawable.ic_menu_delete_black));
        } else {
            menu.findItem(R.id.delete_image)
                    .setIcon(getDrawable(R.drawable.menu_trash_light));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Both checks need logging disabled. The second also sets FLAG_SECURE for unmanaged use
        // when the app is not MAM protected. Either one blocks screenshots of the preview.
        if (SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlocked()) {
            getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        }
        if (SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlockedForUnmanaged() && !FlavorUtils.isMamProtected(this)) {
            getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.image_preview_acitivity);
        AppBarLayout layout = (AppBarLayout) findViewById(R.id.appbar);

        layout.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
        Toolbar toolbar = findViewById(R.id.toolbar);
        boolean isDarkTheme = ThemeUtils.isDarkTheme();
        setSupportActionBar(toolbar);
        if (!isDarkTheme) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.navigation_bar_back_dark);
        } else {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.navigation_bar_back_light);
        }
        toolbar.setTitle("Preview");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        photoView = findViewById(R.id.iv_photo);
        gifView = findViewById(R.id.gifImageView);
        LinearLayout linearLayout = findViewById(R.id.gifImageViewLayout);
        // This assumes the intent carries extras, as start provides. getExtras() would be null
        // otherwise.
        filePath = getIntent().getExtras().getString("filePath");
        Uri uri = PictureHandler.getUriFromPath(filePath);
        messageId = getIntent().getExtras().getLong("message_id");
        if (!TextUtils.isEmpty(filePath)) {
            // With auto-play off, playback waits for applyImage. The pinch view is hidden in this
            // branch.
            if (PictureHandler.getDataTypeFromFile(filePath) == 3) {
                linearLayout.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.GONE);
                com.facebook.drawee.controller.AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setAutoPlayAnimations(false)
                        .setControllerListener(controllerListener)
                        .build();
                gifView.setController(controller);
            } else {
                linearLayout.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
                try {
                    // A decode failure is only logged and leaves the pinch view empty.
                    Bitmap bitmap = PictureHandler.getInstance().decodeSampled(this, uri);
                    if (bitmap != null)
                        photoView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    SecureLog.info(TAG, "" + e.getMessage());
                }
            }
        } else {
            // With no path there is nothing to show, so the screen closes at once.
            onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            // There is no return in this case, so it falls through to return false after the
            // dialog opens.
            case R.id.delete_image:
                showDeleteDialog(messageId);
        }
        return false;
    }
}
