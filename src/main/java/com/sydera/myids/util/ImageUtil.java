package com.sydera.myids.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.exifinterface.media.ExifInterface;

import app.log.SecureLog;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A utility class for working with images obtained from various URIs
 */
public class ImageUtil
{
	private static final String TAG = "ImageUtil";

	/**
	 * Crops the bitmap around its center.
	 *
	 * @param bitmap The bitmap to crop.
	 */
	public static Bitmap cropToSquare( Bitmap bitmap )
	{
		// Null or zero-size input returns null without throwing. A failed crop is logged and also
		// returns null.
		Bitmap result = null;

		if( bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0 )
		{
			try
			{
				if( bitmap.getWidth() >= bitmap.getHeight() )
				{
					// Landscape or square input: take a height-by-height square starting at
					// width/2 - height/2. For 400x300 that is x = 200 - 150 = 50, so columns
					// 50..349 are kept.
					result = Bitmap.createBitmap( bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(),
							bitmap.getHeight() );
				}
				else
				{
					// Portrait input: take a width-by-width square starting at height/2 - width/2.
					// For 300x401 that is y = 200 - 150 = 50, which leaves 51 rows below the
					// square and 50 above.
					result = Bitmap.createBitmap( bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(),
							bitmap.getWidth() );
				}
			}
			catch( Exception e )
			{
				SecureLog.warn( TAG, "cropBitmapSquare() - Exception: " + e.getMessage() );
			}
		}
		return result;
	}// public static Bitmap cropToSquare( Bitmap bitmap )

	/**
	 * The drawable must not be null: a null fails the instanceof check and then throws at
	 * getIntrinsicWidth.
	 */
	public static Bitmap drawableToBitmap( Drawable drawable )
	{
		if( drawable instanceof BitmapDrawable )
		{
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			if( bitmapDrawable.getBitmap() != null )
			{
				// The drawable's own bitmap is returned directly, not a newly drawn one.
				return bitmapDrawable.getBitmap();
			}
		}
		Bitmap bitmap = null;
		// Drawables with no intrinsic size report a non-positive width or height, and createBitmap
		// rejects a zero or negative size.
		if( drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 )
		{
			// Single color bitmap will be created of 1x1 pixel
			bitmap = Bitmap.createBitmap( 1, 1, Bitmap.Config.ARGB_8888 );
		}
		else
		{
			bitmap = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888 );
		}
		Canvas canvas = new Canvas( bitmap );
		// Drawable.draw paints only within its bounds, so the bounds must cover the canvas or
		// nothing visible is drawn.
		drawable.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
		drawable.draw( canvas );
		return bitmap;
	}// public static Bitmap drawableToBitmap(Drawable drawable)

	/**
	 * Transforms a square bitmap to a circular bitmap.
	 *
	 * @param bitmapSrc The square bitmap to transform.
	 * @return A circular bitmap.
	 */
	public static Bitmap getCircleBitmap( Bitmap bitmapSrc )
	{
		// The input should be square. A non-square input yields an ellipse rather than a circle.
		Bitmap result = null;

		if( bitmapSrc != null && bitmapSrc.getWidth() != 0 && bitmapSrc.getHeight() != 0 )
		{
			try
			{
				Bitmap output = Bitmap.createBitmap( bitmapSrc.getWidth(), bitmapSrc.getHeight(), Bitmap.Config.ARGB_8888 );
				final Canvas canvas = new Canvas( output );

				final Paint paint = new Paint();
				final Rect rect = new Rect( 0, 0, bitmapSrc.getWidth(), bitmapSrc.getHeight() );
				final RectF rectF = new RectF( rect );

				paint.setAntiAlias( true );
				// Clear to fully transparent so every pixel outside the oval keeps alpha 0.
				canvas.drawARGB( 0, 0, 0, 0 );
				// Only the paint's opacity matters here. The oval serves as a mask for the SRC_IN
				// step, so any opaque color works.
				paint.setColor( Color.RED );
				canvas.drawOval( rectF, paint );

				// SRC_IN keeps source pixels only where the destination is already opaque. This is
				// why the oval must be drawn before the bitmap.
				paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
				canvas.drawBitmap( bitmapSrc, rect, rect, paint );

				// On success the caller's bitmap is recycled and must not be used again. On an
				// exception it is left intact and null is returned.
				bitmapSrc.recycle();
				result = output;
			}// try
			catch( Exception e )
			{
				SecureLog.warn( TAG, "getCircleBitmap() - Exception: " + e.getMessage() );
			}
		}// if (bitmapSrc != null)

		return result;
	}// public static Bitmap getCircleBitmap(Bitmap bitmapSrc)

	/**
	 * Returns the Exif rotation data of an image.
	 *
	 * @param context The current context.
	 * @param uri A URI to an image to be checked.
	 */
	public static int getExifRotation( Context context, Uri uri )
	{
		// Returns clockwise degrees: 0, 90, 180 or 270. A null URI, a missing tag, mirrored
		// orientations and an IOException all give 0.
		int result = 0;

		if( uri == null )
		{
			return result;
		}

		try( InputStream inputStream = MAMContentResolverManagement.openInputStream( context.getContentResolver(), uri ) )
		{
			ExifInterface exif = new ExifInterface( inputStream );
			int exifRot = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
			switch( exifRot )
			{
				case ExifInterface.ORIENTATION_ROTATE_90: // 6
					result = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180: // 3
					result = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270: // 8
					result = 270;
					break;
				default:
					result = 0;
					break;
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}

		return result;
	}// public static int getExifRotation(Context context, Uri uri)

	/**
	 * Opens a input stream for a point of a contact photo.
	 *
	 * @param context The current context.
	 * @param contactPhotoUri A URI to a contact picture.
	 * @return An input stream of the photo, or null.
	 */
	private static InputStream openDisplayPhotoContact( Context context, Uri contactPhotoUri )
	{
		// The caller owns the returned stream. Closing it also releases the descriptor. A null
		// context or a null resolver gives null.
		InputStream result = null;

		if( context == null )
		{
			return result;
		}

		AssetFileDescriptor assetFd = null;

		try
		{
			if( context.getContentResolver() == null )
			{
				return result;
			}

			assetFd = MAMContentResolverManagement.openAssetFileDescriptor( context.getContentResolver(), contactPhotoUri, "r" );
			result = assetFd.createInputStream();
		}
		catch( IOException e )
		{
			SecureLog.warn( TAG, "openDisplayPhotoContact() - Exception: " + e.getMessage() );
		}
		finally
		{
			// The returned stream shares the descriptor and closes it itself
			if( assetFd != null && result == null )
			{
				try
				{
					assetFd.close();
				}
				catch( IOException e )
				{
					SecureLog.error( TAG, e.getMessage() );
				}
			}
		}

		return result;
	}

	/**
	 * Opens a photo associated with the specified photo_uri contact key.
	 *
	 * @param context The current context.
	 * @param uri A URI for a contact photo.
	 * @return The retrieved photo bitmap, or null.
	 */
	public static Bitmap openDisplayPhotoFromPhotoUri( Context context, Uri uri )
	{
		// Returns null when DeviceUtil.canReadContactPhotos() is false, and also when any
		// exception occurs. Both the descriptor and the stream are closed before returning.
		Bitmap result = null;

		SecureLog.debug( TAG, "openDisplayPhotoFromPhotoUri() - retrieving photo URI: " + uri );
		AssetFileDescriptor assetFd = null;
		FileInputStream inputStream = null;

		try
		{
			if( DeviceUtil.canReadContactPhotos() )
			{
				assetFd = MAMContentResolverManagement.openAssetFileDescriptor( context.getContentResolver(), uri, "r" );
				inputStream = assetFd.createInputStream();
				result = BitmapFactory.decodeStream( inputStream );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( assetFd != null )
			{
				try
				{
					assetFd.close();
				}
				catch( IOException e )
				{
					SecureLog.error( TAG, e.getMessage() );
				}
			}

			if( inputStream != null )
			{
				try
				{
					inputStream.close();
				}
				catch( IOException e )
				{
					SecureLog.warn( TAG, "openDisplayPhotoFromPhotoUri() - Exception: " + e.getMessage() );
				}
			}
		}// finally

		return result;
	}

	/**
	 * Opens a photo associated with the specified URI
	 *
	 * @param context The current context.
	 * @param uri A URI to the photo.
	 */
	public static Bitmap openPhoto( Context context, Uri uri )
	{
		// Sources are tried in order: direct stream or photo blob, then the thumbnail column, then
		// an asset descriptor stream. The first non-null bitmap wins.
		Bitmap result = null;

		SecureLog.debug( TAG, "openPhoto( Uri: " + uri + ")" );

		try
		{
			result = openPhotoFromPhotoUri( context, uri );

			if( result == null )
			{
				result = openPhotoFromThumbUri( context, uri );
			}

			if( result == null )
			{
				result = openPhotoFromBitmapStream( context, uri );
			}
		}// try
		catch( Exception e )
		{
			SecureLog.warn( TAG, "openPhoto() - Exception: " + e.getMessage() );
		}

		return result;
	}

	/**
	 * Opens a photo associated with the specified URI string
	 *
	 * @param context The current context.
	 * @param contactUri A URI to a contact picture.
	 * @return Bitmap of the photo, or null.
	 */
	public static Bitmap openPhotoFromUriString( Context context, String contactUri )
	{
		// contactUri must not be null, because Uri.parse rejects null.
		return ImageUtil.openPhoto( context, Uri.parse( contactUri ) );
	}

	/**
	 * Opens a photo associated with the specified URI.
	 *
	 * @param context The current context.
	 * @param contactUri A URI to a photo.
	 * @return Bitmap photo, or null.
	 */
	public static Bitmap openPhotoFromBitmapStream( Context context, Uri contactUri )
	{
		// The stream is closed after decoding, which also releases the descriptor opened for it.
		Bitmap result = null;

		try
		{
			InputStream inputStream = openDisplayPhotoContact( context, contactUri );
			if( inputStream != null )
			{
				result = BitmapFactory.decodeStream( inputStream );
				inputStream.close();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			SecureLog.warn( TAG, "openPhotoFromBitmapStream() - Exception: " + e.getMessage() );
		}

		return result;
	}

	/**
	 * Opens a photo associated with the specified ContactUri
	 *
	 * @param context The current context.
	 * @param contactPhotoUri A URI to a contact picture.
	 * @return Bitmap of the photo, or null.
	 */
	public static Bitmap openPhotoFromPhotoUri( Context context, Uri contactPhotoUri )
	{
		Bitmap result = null;

		if( contactPhotoUri != null )
		{
			Cursor cursor = null;
			try
			{
				SecureLog.debug( TAG, "openPhotoFromPhotoUri() - URI: " + contactPhotoUri.toString() );
				// Any URI whose string starts with "content" is decoded straight from its stream
				// and returned here. The cursor query runs only for other URIs.
				if( contactPhotoUri.toString().startsWith( "content" ) )
				{
					try( InputStream uriStream = MAMContentResolverManagement.openInputStream( context.getContentResolver(), contactPhotoUri ) )
					{
						return uriStream != null ? BitmapFactory.decodeStream( uriStream ) : null;
					}
				}
				else
				{
					// URI is not of form content
					// Trying as per data 15 model it might return image blob data
					cursor = MAMContentResolverManagement.query( context.getContentResolver(), contactPhotoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null );
				}

				// Only the first row is read, and only column 0, the single projected photo
				// column.
				if( cursor != null && cursor.moveToFirst() )
				{
					byte[] data = cursor.getBlob( 0 );
					if( data != null )
					{
						InputStream inputStream = new ByteArrayInputStream( data );
						result = BitmapFactory.decodeStream( inputStream );
						inputStream.close();
					}
				}
			}// try
			catch( Exception e )
			{
				SecureLog.warn( TAG, "openPhotoFromPhotoUri() - Exception: " + e.getMessage() );
			}
			finally
			{
				if( cursor != null )
				{
					cursor.close();
				}
			}
		}// if (contactPhotoUri != null)

		return result;
	}// public static Bitmap openPhotoFromPhotoUri(Context context, Uri contactPhotoUri)

	/**
	 * Opens a thumbnail image associated with the specified ContactUri
	 *
	 * @param context The current context.
	 * @param contactUri A URI to a contact picture.
	 * @return Bitmap of the photo, or null
	 */
	public static Bitmap openPhotoFromThumbUri( Context context, Uri contactUri )
	{
		// Only the first row is read. A null cursor or any exception is logged and gives null.
		Bitmap result = null;

		String[] projection = new String[] { ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };

		Cursor cursor = null;
		try
		{
			cursor = MAMContentResolverManagement.query( context.getContentResolver(), contactUri, projection, null, null, null );

			SecureLog.warn( TAG, "openPhotoFromThumbUri() - could not retrieve the photo for URI.  Getting the thumbnail: " + contactUri );

			if( cursor != null )
			{
				if( cursor != null && cursor.moveToFirst() )
				{
					String thumbUri = cursor.getString( 0 );
					if( thumbUri != null )
					{
						result = openPhotoFromBitmapStream( context, Uri.parse( thumbUri ) );
					}
				}
			}
			else
			{
				SecureLog.warn( TAG, "openPhotoFromThumbUri() - could not retrieve the for URI: " + contactUri );
			}
		}
		catch( Exception e )
		{
			SecureLog.warn( TAG, "openPhotoFromThumbUri: " + e.getMessage() );
		}
		finally
		{
			if( cursor != null )
			{
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Resizes a bitmap.
	 *
	 * @param bitmap The Bitmap to be resized.
	 * @param targetWidth The target width in pixels.
	 * @param targetHeight The target height in pixels.
	 * @return The resized Bitmap.
	 */
	public static Bitmap resizeBitmap( Bitmap bitmap, int targetWidth, int targetHeight )
	{
		// Each axis is scaled independently, so the aspect ratio is not kept. For 400x200 to
		// 100x100 the scales are 0.25 and 0.5. On success the input is recycled unless it is itself returned. A null input, or
		// a target that rounds to zero, is caught and returns null.
		Bitmap result = null;

		try
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			if( width != 0 && height != 0 )
			{
				Matrix m = new Matrix();
				m.postScale( (float)targetWidth / width, (float)targetHeight / height );

				result = Bitmap.createBitmap( bitmap, 0, 0, width, height, m, false );

				if( result != bitmap )
				{
					bitmap.recycle();
				}
			}
		}
		catch( Exception e )
		{
			SecureLog.warn( TAG, "resizeBitmap() - Exception: " + e.getMessage() );
		}
		return result;
	}

	/**
	 * Compresses a bitmap into a byte array.
	 *
	 * @param bitmap A bitmap to be compressed.
	 * @return The byte array made from the bitmap.
	 */
	public static byte[] compressBitmapToBytes( Bitmap bitmap )
	{
		// TODO: A compress call is probably a slow way to deal
		// with this.
		// Consider other approaches: built-in scale functions, increase in
		// quality with descreasing scale-to, precalculated scale factors
		// for 1, 1/2, 1/4

		double ratio = Math.min( 1.0, 2000000.0 / bitmap.getAllocationByteCount() );

		// A copy is passed because resizeBitmap recycles its input, and the caller's bitmap must
		// stay usable.
		Bitmap bitmapBig = bitmap.copy( Bitmap.Config.ARGB_8888, true );
		// The ratio scales both sides, so the byte count shrinks by its square. A 1000x1000
		// ARGB_8888 bitmap is 4,000,000 bytes, giving ratio 0.5 and a 500x500 result of 1,000,000
		// bytes.
		Bitmap bitmapSmall = resizeBitmap( bitmapBig, (int)( (double)bitmap.getWidth() * ratio ), (int)( (double)bitmap.getHeight() * ratio ) );

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// If resizing failed, an empty array is returned.
		if( bitmapSmall != null )
		{
			bitmapSmall.compress( Bitmap.CompressFormat.PNG, 100, bos );
		}

		byte[] result = bos.toByteArray();

		try
		{
			bos.close();
			if( bitmapSmall != null )
			{
				bitmapSmall.recycle();
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Saves a bitmap into a file.
	 *
	 * @param picPath A path to store the bitmap at.
	 * @param bmp The bitmap to save.
	 * @return true if the bitmap is saved successfully, otherwise false.
	 */
	public static boolean saveBitmap( String picPath, Bitmap bmp )
	{
		// PNG is lossless, so the quality value 100 has no effect. An existing file at picPath is
		// truncated, and if compress throws, an empty file may remain.
		boolean result = false;

		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream( picPath );
			result = bmp.compress( Bitmap.CompressFormat.PNG, 100, out );

			if( !result )
			{
				SecureLog.error( TAG, "saveBitmap() - Image could not be saved: " + picPath );
			}
		}// try
		catch( Exception e )
		{
			e.printStackTrace();
			SecureLog.warn( TAG, "saveBitmap() - Exception: " + e.getMessage() );
		}
		finally
		{
			try
			{
				if( out != null )
				{
					out.close();
				}
			}
			catch( IOException e )
			{
				e.printStackTrace();
				SecureLog.warn( TAG, "saveBitmap() - Exception: " + e.getMessage() );
			}
		}// finally

		return result;
	}// public static boolean saveBitmap(String picPath, Bitmap bmp)

}// public class ImageUtil
