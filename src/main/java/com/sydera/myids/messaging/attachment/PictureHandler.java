/*
 * Loads, converts and stores message images. Static helpers map between MIME strings, file
 * extensions and integer data types, and turn image files into Base64 JPEG text. Instance methods,
 * usually reached through getInstance, name files under the folder from getDirectory, decode a
 * content Uri into a downsampled and EXIF-rotated bitmap, and write bitmaps or raw bytes to disk.
 * Each save method stores the passed Context in a field before scanFile reads it to ask the media
 * scanner to index the file. setBitmap, getBitmap and loadImageInto share one static bitmap slot.
 */
package com.sydera.myids.messaging.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.FlavorUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.log.SecureLog;
import org.apache.commons.io.FilenameUtils;

public class PictureHandler {

    /**
     * One process-wide slot shared by every caller; each loadImageInto overwrites it, with null
     * when decoding fails.
     */
    private static Bitmap cachedBitmap;
    /**
     * Created on the first getInstance call; the constructor is public, so separate instances can
     * also exist.
     */
    private static PictureHandler instance;
    private static final String TAG = "PictureHandler";

    /**
     * Set by each save method before scanFile runs; it stays null until one of them has been
     * called.
     */
    private Context context;
    /**
     * Set in decodeSampled and reused there for the second stream it opens on the same Uri.
     */
    private ContentResolver contentResolver;
    private final int MAX_SIZE = 1024;

    private void onSaveComplete() {
    }

    /**
     * Passes the path to the media scanner so other apps can see the file; the completion callback
     * ignores its result.
     */
    private void scanFile(File toBeScanned) {
        MediaScannerConnection.scanFile(context,
                new String[]{toBeScanned.toString()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    private void logSaveError() {
        Log.e("UnableToSave", "UnableToSave ");
    }


    /**
     * Recompresses the bitmap as JPEG at quality 100 in memory, then encodes it with Base64
     * DEFAULT flags, which break the output into lines; a null image throws NullPointerException.
     */
    public static String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        return imageEncoded;
    }


    /**
     * Returns null for an empty path or a missing file. If BitmapFactory cannot decode the file,
     * encodeToBase64 gets null and throws; the exception is logged and null is returned. GIF files
     * come back as JPEG text because the bitmap is recompressed.
     */
    public static String getBase64FromPath(String path) {
        String base64 = null;
        try {
            if (!TextUtils.isEmpty(path)) {

                File file = new File(path);
                if (!file.exists()) {
                    return null;
                }
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), new BitmapFactory.Options());
                base64 = encodeToBase64(bm);
            }
        } catch (Exception e) {
            SecureLog.info(TAG, "" + e.getMessage());
        }
        return base64;
    }


    // Data types: 3 = GIF, 2 = JPEG
    public static int getTypeFromMime(String mime) {
        int type = 0;
        // Matching uses contains, so "image/gif;" still maps to GIF; an empty or null MIME
        // defaults to JPEG, while any other non-empty type, such as "image/png", gives 0.
        if (!TextUtils.isEmpty(mime)) {
            if (mime.contains("image/gif")) {
                type = 3;
            } else if (mime.contains("image/jpeg")) {
                type = 2;
            }
        } else {
            type = 2;
        }
        return type;
    }

    /**
     * Each result carries a trailing semicolon, e.g. 3 gives "image/gif;"; any other type,
     * including 0, yields the empty string.
     */
    public static String getMimeType(int type) {
        String mime="";
        switch (type){
            case 3:
                mime="image/gif;";
                break;

            case 2:
                mime="image/jpeg;";
                break;
        }
        return  mime;
    }

    /**
     * The pattern uses only dashes between fields, so the result can be used inside a file name.
     */
    private String createTimestamp() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return dateformat.format(c.getTime());
    }

    /**
     * Starts from JPEG and switches to GIF only when the MIME type from getRealPath, or else the
     * Uri text from its last dot, contains "gif". A null Uri or any failure keeps JPEG.
     */
    public static int getDataType(Uri uri) {
        int type = 2;
        try {
            if (uri != null) {
                String extension = getRealPath(uri);
                if (TextUtils.isEmpty(extension)) {
                    try {
                        // With no dot, lastIndexOf gives -1 and substring throws; the inner catch
                        // logs it and extension stays empty or null, so the type stays JPEG.
                        extension = uri.toString().substring(uri.toString().lastIndexOf("."));
                    } catch (Exception e) {
                        SecureLog.error(TAG, "getDataType : " + e.getMessage());
                    }
                }
                SecureLog.infoStrict(TAG, "getDataType extension : " + extension);
                if (!TextUtils.isEmpty(extension) && extension.contains("gif")) {
                    type = 3;
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getDataType : " + e.getMessage());
        }
        return type;
    }

    /**
     * Checks only the file name's extension, ignoring case, and only if the file exists: "a.GIF"
     * gives 3, "a.png" or a missing file gives 2. A null path makes new File throw
     * NullPointerException.
     */
    public static int getDataTypeFromFile(String filePath) {
        int type = 2;
        File file = new File(filePath);
        if (file.exists()) {
            String extension = FilenameUtils.getExtension(file.getName());
            SecureLog.infoStrict(TAG, "getDataType extension : " + extension);
            if (!TextUtils.isEmpty(extension)&&extension.equalsIgnoreCase("gif")) {
                type = 3;
            }
        }

        return type;
    }

    /**
     * Returns the last path segment only for an existing file; otherwise it returns null.
     */
    public static String getFileName(String path) {
        String fileName = null;
        try {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists()) {
                    fileName = file.getName();
                }
            }
        } catch (Exception e) {
            SecureLog.info(TAG, "" + e.getMessage());
        }
        return fileName;
    }
    public PictureHandler() {

    }

    public static Uri getUriFromPath(String path){
        return Uri.fromFile(new File(path));
    }

    public static PictureHandler getInstance(){
        if(instance==null){
            instance=new PictureHandler();
        }
        return instance;
    }

    /**
     * Returns the MIME type the app's content resolver reports for the Uri, asked through
     * MAMContentResolverManagement, not a file path.
     */
    public static String getRealPath(Uri selectedMedia) {
        return MAMContentResolverManagement.getType(MyIDsApplication.getContext().getContentResolver(), selectedMedia);
    }
    public static Bitmap getBitmap(){
        return  cachedBitmap;
    }
    /**
     * Returns a new filtered bitmap turned by the angle; for 90 or 270 the width and height swap.
     * The source bitmap is left for the caller to recycle.
     */
    private  Bitmap rotateBitmap(Bitmap bitmap, float angle){
        Matrix matrix= new Matrix();
        matrix.postRotate(angle);
        Bitmap scaleBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return scaleBitmap;
    }
    public static void setBitmap(Bitmap bitmap){
        cachedBitmap=bitmap;
    }
    /**
     * Decodes the whole file at full size into the shared slot, replacing the previous bitmap, and
     * sets it on the view only if decoding succeeded; a null path leaves both untouched.
     */
    public static void loadImageInto(String filePath,ImageView imageView) throws Exception {
        if(filePath!=null){
            setBitmap(BitmapFactory.decodeFile(filePath));
           if(getBitmap()!=null){
               imageView.setImageBitmap(cachedBitmap);
           }
        }
    }

        /**
         * Creates the folder when missing, but not the file. A given name is trimmed and gets
         * .jpeg or .gif; with a null name the current identity's number without "+" and the epoch
         * millis are used, e.g. "+123" at 5000 ms gives "123-5000.jpeg". Returns null when the
         * directory path is empty.
         */
        public File createFile(String fileName,boolean isGif){
        File file=null;
        String path=getDirectory();
        if(!TextUtils.isEmpty(path)) {
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String extension=".jpeg";
            if(isGif) {
                extension = ".gif";
            }
            if(fileName!=null) {
                file = new File(directory, fileName.trim() + extension);
            }else {
                Date date = new Date();
                String phoneNumber=MyIDsApplication.getCurrentIdentity().getNumber();
                String randomString=phoneNumber.replace("+","");
                file = new File(directory,randomString + "-" + date.getTime() + extension);
            }
        }
        SecureLog.debug(TAG,"ReturnFile : " + file);
        return file;
    }

    /**
     * Reads the Uri twice: a bounds-only pass that learns the size without allocating pixels, then
     * a real decode with the sample size. The first stream is used up by the bounds pass, so a new
     * one is opened. Returns null when the Uri cannot be opened or read; the finally block closes
     * the last stream.
     */
    public Bitmap decodeSampled(Context context, Uri uri) throws IOException {
            InputStream inputStream = null;
            try {
                contentResolver = context.getContentResolver();
                inputStream = MAMContentResolverManagement.openInputStream(contentResolver, uri);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                int maxDimesion = 1024;
                int scale;
                // Power-of-two sample size that brings the larger side down to about 1024 px
                if (options.outHeight > maxDimesion || options.outWidth > maxDimesion) {
                    // A 4000x3000 image gives log2(4000/1024) ≈ 1.97, rounded to 2, so scale is 4
                    // and the decode is about 1000x750. Rounding can leave the side above 1024:
                    // 2800 px gives 1.45, rounded to 1, so scale is 2 and the side is 1400.
                    scale = (int) Math.pow(2, (int) Math.round(Math
                            .log(maxDimesion
                                    / (double) Math.max(
                                    options.outHeight,
                                    options.outWidth))
                            / Math.log(0.5)));
                } else {
                    // This branch also runs when the bounds pass could not decode, because
                    // BitmapFactory then reports -1 for both sizes.
                    scale = 1;
                }
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scale;
                if (inputStream != null) {
                    inputStream.close();
                }
                inputStream = MAMContentResolverManagement.openInputStream(contentResolver, uri);
                Bitmap b = BitmapFactory.decodeStream(inputStream, null, options2);
                int rotate = 0;
                try {
                // Reads the orientation from the file at uri.getPath(); if that path cannot be
                // opened, the IOException is logged and the bitmap is returned unrotated.
                ExifInterface exif = new ExifInterface(uri.getPath());
                switch (exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    // A ROTATE_n tag maps to a clockwise turn of n degrees; flipped or transposed
                    // orientations leave rotate at 0.
                    case ExifInterface.ORIENTATION_ROTATE_270:
                      rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }
                } catch (IOException e) {
                    SecureLog.error(TAG, "" + e.getMessage());
                }
                // The unrotated bitmap is recycled only after rotateBitmap has drawn the new copy
                // from it.
                if(rotate!=0) {
                    Bitmap bitmap = rotateBitmap(b, rotate);
                    b.recycle();
                    b=bitmap;
                }

                return b;
            } catch (FileNotFoundException e) {
                SecureLog.error(TAG, "" + e.getMessage());
            } catch (IOException e) {
                SecureLog.error(TAG, "" + e.getMessage());
            }finally {
                if (inputStream != null)
                    inputStream.close();
            }
            return null;
        }

    /**
     * Root for every saved image; createFile and buildPath both build on it, so changing it moves
     * all new files.
     */
    public String getDirectory(){
       return FlavorUtils.getFilesPath() + MessageConstants.MULTI_LINE_PATH;
    }
    /**
     * Only type 3 gives .gif; every other value, including 0, gives .jpeg, e.g. (3, "42") ends in
     * "/42.gif". Unlike createFile, it neither trims the name nor creates the folder.
     */
    public String buildPath(int type,String messageId) {
        String path = getDirectory() + "/" + messageId;
        if (type == 3) {
            path = path + ".gif";
        }
        else {
            path = path + ".jpeg";
        }
        return path;
    }
    /**
     * Reads the stream to its end without closing it, so the caller cannot reuse it, and divides
     * the byte count by 1,048,576: 3,145,728 bytes gives 3.0. Any stream works, not only GIF. A
     * read error is logged and 0 is returned.
     */
    public float getGifSizeMb(InputStream inputStream) {
        float gifSizeInMb = 0.0f;
        if (inputStream != null) {
            try {
                long byteSize = 0;
                byte[] data = new byte[1024];
                int len;
                while ((len = inputStream.read(data)) != -1) {
                    byteSize += len;
                }
                gifSizeInMb = (float) byteSize / 1048576L;
                SecureLog.debug(TAG, " getGifSize Gif MB : " + gifSizeInMb);
            } catch (Exception e) {
                SecureLog.error(TAG, "Exception :" + e.getMessage());
            }
        }
        return gifSizeInMb;
    }
    /**
     * Writes into the file the caller supplies, always as JPEG at quality 100, then scans it. On
     * IOException the error is logged and the same File is still returned, so the return value
     * does not show success.
     */
    public File saveJpeg(Context context,Bitmap bitmap,File file){
        // scanFile reads this field, so it must be set before the write.
        this.context=context;
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            scanFile(file);
            onSaveComplete();
        } catch (IOException e) {
            logSaveError();
        }
        return file;
    }

    /**
     * Writes the bytes unchanged to a file named by createFile, so GIF data keeps its frames.
     * Write failures are logged and the File is still returned; only a failing close in finally
     * throws IOException to the caller.
     */
    public File saveBytes(Context context,byte [] data,String fileName,boolean isGif) throws IOException {
        this.context=context;
        File file=createFile(fileName,isGif);
        FileOutputStream fos=null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            scanFile(file);
            Log.e("onLoadingComplete", "image saved");
        } catch (FileNotFoundException e) {
            logSaveError();
        } catch (IOException e) {
            logSaveError();
        }catch (Exception e){
            logSaveError();
        }
        finally {
            if(fos!=null){
                fos.close();
            }
        }
        return file;
    }

    /**
     * isGif changes only the extension; the content is always JPEG at quality 100. Unlike saveJpeg
     * and saveBytes, this method returns null on any failure.
     */
    public File saveBitmap(Context context,Bitmap bitmap,String fileName,boolean isGif){
        this.context = context;
        File file= createFile(fileName,isGif);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            scanFile(file);
            Log.e("onLoadingComplete", "image saved");
        } catch (Exception e) {

            logSaveError();
            file = null;
        }
        return file;
    }


}
