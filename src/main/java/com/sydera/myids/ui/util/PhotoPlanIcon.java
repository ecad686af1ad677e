/*
 * Puts a photo or contact image into an ImageView, falling back to drawn placeholder icons when no
 * image can be loaded. A local path or URI is decoded by getThumbnail, either on the calling
 * thread (showPhoto, loadBitmapFromStorage) or in ThumbnailLoadTask. loadPhotoFromUrl downloads in
 * the background, and loadContactPhoto reads a contact's photo_uri through the contacts provider.
 * Which fields are filled depends on the constructor: path is set only by the String one, size
 * only by the int one, and imageView only by those two.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.util.ImageUtil;

import app.contact.ItemStatus;
import app.log.SecureLog;

import java.io.InputStream;

public class PhotoPlanIcon extends PlanIcon {

    private static final String TAG = "PhotoPlanIcon";
    private String path;
    private ImageView imageView;
    private int size;

    public static final String APP_DIR = "/Acme/";
    public static final String THUMBNAILS_DIR = "thumbnails";

    public PhotoPlanIcon(Context context, ItemStatus status) {
        super(context, PlanProfile.PHOTO,IconScreen.CUSTOM,status);

    }

    /**
     * Tries ImageUtil.openPhoto with the string parsed as a URI first, then decodes it as a plain
     * file path. An empty or null name, a failed decode or any exception gives null.
     */
    public Bitmap getThumbnail(Context context,String filename){

        SecureLog.info(TAG,"getThumbnail " + filename);
        Bitmap ThumbImage = null;
        try {
            if (!TextUtils.isEmpty(filename)) {
                ThumbImage = ImageUtil.openPhoto(context,Uri.parse(filename));
                if (ThumbImage == null) {
                    ThumbImage = BitmapFactory.decodeFile(filename);
                }
            }

        }catch(Exception e){
            SecureLog.error("PhotoPlanIcon", "getThumbnail exception " + e.getMessage());
        }
        return ThumbImage;
    }

    /**
     * Runs on the caller's thread and returns the thumbnail made circular, or null when nothing
     * could be loaded.
     */
    public Bitmap loadBitmapFromStorage(){

        String filename = path;
        try {
            Bitmap thumbnail = getThumbnail(this.context,filename);

            thumbnail = ImageUtil.getCircleBitmap(thumbnail) ;
            if (thumbnail!= null) {
                return thumbnail;
            }


        }catch(Exception e){
            SecureLog.error("PhotoPlanIcon", "loadBitmapFromStorage exception:" + e.getMessage());
        }
        return null;
    }

    public PhotoPlanIcon(Context context,Bitmap bmap) {
        super(context, PlanProfile.PHOTO,IconScreen.CUSTOM,ItemStatus.NA);
    }

    public PhotoPlanIcon(Context context,ImageView view, int size) {
        super(context, PlanProfile.PHOTO,IconScreen.CUSTOM,ItemStatus.NA);
        this.imageView = view;
        this.size = size;
    }

    public PhotoPlanIcon(Context context, ImageView imageView, String photoUri) {
        super(context, PlanProfile.PHOTO,IconScreen.CUSTOM,ItemStatus.NA);
        this.imageView = imageView;
        this.path = photoUri;
    }

    public void loadContactPhoto(){
        new ContactPhotoTask(this.context,this.imageView,this.size).execute();
    }

    /**
     * Decodes on the caller's thread. When nothing decodes, the view gets the avatar placeholder
     * instead; with no ImageView, nothing is shown.
     */
    public void showPhoto(){
        String filename = this.path;
        try {
            Bitmap thumbnail = getThumbnail(context,filename);
            if (imageView != null) {
                if (thumbnail == null) {
                    SecureLog.info(TAG, "Photo icon is null");
                    imageView.setImageDrawable(new ContactPlanIcon(this.context,PlanProfile.AVATAR,ItemStatus.NA).getLayerDrawable());
                } else {

                    imageView.setImageBitmap(thumbnail);
                }
            }

        }catch(Exception e) {
                SecureLog.error("PhotoPlanIcon", "loadBitmapFromStorage exception:" + e.getMessage());
        }
    }

    public void loadPhotoFromUrl(){
        new UrlBitmapTask(this.imageView).execute(this.path);
    }

    /**
     * Decodes the file named by the first execute argument off the main thread and circles it
     * there. On the main thread the result is cropped to a square and circled again. A null decode
     * shows the photo placeholder instead.
     */
    private class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {


        private final ImageView imageView;

        private final Context context;

        public ThumbnailLoadTask(Context context,ImageView imageView) {
            this.imageView = imageView;
            this.context = context;
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            String filename = params[0];
            Bitmap thumbnail = null;
            try {
                thumbnail = getThumbnail(PhotoPlanIcon.this.context, filename);
                thumbnail = ImageUtil.getCircleBitmap(thumbnail);
            }catch(Exception e){
                SecureLog.error("Error",e.getMessage());
            }
            return thumbnail;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                imageView.setImageDrawable(new IconDrawables(PhotoPlanIcon.this.context,PlanProfile.PHOTO,ItemStatus.NA).getLayerDrawable());
            } else {

                imageView.setImageBitmap(ImageUtil.getCircleBitmap(ImageUtil.cropToSquare(bitmap)));
            }
        }
    }

    /**
     * Downloads the image at the URL passed to execute and decodes it. Any failure is logged and
     * leaves the bitmap null, which is still handed to the crop and circle helpers.
     */
    private class UrlBitmapTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public UrlBitmapTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String src = params[0];
            Bitmap bitmap = null;
            try {
                java.net.URL url = new java.net.URL(src);
                InputStream input = url.openStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            }catch(Exception e){
                SecureLog.error("Error",e.getMessage());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            imageView.setImageBitmap(ImageUtil.getCircleBitmap(ImageUtil.cropToSquare(bitmap)));
        }
    }

    private class ContactPhotoTask extends AsyncTask<Void, Void, Drawable> {
        private final ImageView imageView;
        private final int size;
        private final Context context;

        public ContactPhotoTask(Context context,ImageView imageView, int size) {
            this.imageView = imageView;
            this.size = size;
            this.context = context;
        }

        /**
         * Looks up the contact row whose _id equals the size given to the constructor and reads
         * its photo_uri.
         */
        @Override
        protected Drawable doInBackground(Void... params) {
            String photoUri = "";
            Cursor cursor = MAMContentResolverManagement.query(PhotoPlanIcon.this.context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_URI,
                    new String[]{"_id", "photo_uri"}, "_id=?",
                    new String[]{String.valueOf(this.size)}, null);
            // With no cursor or no rows, photoUri stays empty. No branch below matches an empty
            // value, so null is returned and the view is left unchanged.
            if(cursor == null || cursor.getCount() <= 0) {
                if(cursor != null)
                    cursor.close();
            } else {
                if(cursor.moveToFirst())
                    photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                cursor.close();
            }
            // A null column value gets the NONE placeholder.
            if(photoUri == null)
                return new IconDrawables(  PhotoPlanIcon.this.context ,PlanProfile.NONE,ItemStatus.NA).getLayerDrawable();
            // A one-character value is an initial to draw, "#" meaning none
            if(photoUri.length() == 1){
                if (photoUri.contains("#")) {
                    return new IconDrawables(  PhotoPlanIcon.this.context ,PlanProfile.PHOTO,ItemStatus.NA).getLayerDrawable();
                } else {
                    return CallUtil.createAvatarDrawable(  PhotoPlanIcon.this.context ,photoUri, 0);
                }
            }
            // For a longer value, CallUtil sets the image directly from this background call and
            // null is returned, so onPostExecute leaves the view alone.
            if(photoUri.length() > 1)
                CallUtil.setImageFromUri(  PhotoPlanIcon.this.context ,imageView, photoUri);
            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
        }
    }

}
