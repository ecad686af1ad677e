package app.calllog.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.AvatarStyle;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.CallerLetterIcon;
import com.sydera.myids.ui.util.ContactPlanIcon;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.util.ImageUtil;
import com.sydera.myids.util.TypeUtils;

import app.contact.ItemStatus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a contact ImageView from a photo string. Patterns are tried in the order setContactPhoto
 * lists them, and the first match wins. Any string no pattern matches, such as a name's first
 * letter, becomes a letter avatar.
 */
public class ContactPhotoLoader {
	private static final String LOG_TAG = "ImageViewPhotoAdapter";

	private static final String thumbnailRegex = "^content:.*contacts.[0-9]*.photo_thumbnail"; // $NON-NLS-1$
	private static final String photoRegex = "^content:.*contacts.[0-9]*.photo"; // $NON-NLS-1$
	private static final String displayPhotoRegex = "^content:.*contacts.display_photo.[0-9]*"; // $NON-NLS-1$
	/**
	 * Any one character followed by "data", as in "/data/user/0/pic.jpg". These go to
	 * loadPhotoFromUri, which can fall back to reading the string as a file path.
	 */
	private static final String dataRegex = "^.data.*"; // $NON-NLS-1$
	private static final String callerIconRegex = "callerIcon:.*"; // $NON-NLS-1$
	/**
	 * With matches(), this accepts only the exact one-character string "#".
	 */
	private static final String hashRegex = "#"; // $NON-NLS-1$

	private static Pattern thumbnailPattern = Pattern.compile(thumbnailRegex);
	private static Pattern photoPattern = Pattern.compile(photoRegex);
	private static Pattern displayPhotoPattern = Pattern.compile(displayPhotoRegex);
	private static Pattern dataPattern = Pattern.compile(dataRegex);
	private static Pattern callerIconPattern = Pattern.compile(callerIconRegex);
	private static Pattern hashPattern = Pattern.compile(hashRegex);


	/**
	 * Generates a letter icon for the contacts.
	 * 
	 * @param callerViewImage
	 *            The ImageView containing the icon.
	 * @param photoUri
	 *            The photo uri, callerIcon:Char#Color
	 */
	public static void loadCallerIcon(ImageView callerViewImage, String photoUri) {
		Context context = MyIDsApplication.getContext();

		if (!TextUtils.isEmpty(photoUri)) {
			String delims = "[:#]";
			// Splits "callerIcon:A#FF336699" into ["callerIcon", "A", "FF336699"]. Any other token
			// count, for example when the letter itself is ':' or '#', leaves the view unchanged.
			String[] tokens = photoUri.split(delims);			
			if (tokens.length == 3) {
				String callerChar = tokens[1];
				long iconColor = TypeUtils.parseHexLong(tokens[2]);

				// The cast keeps the low 32 bits, so an eight-digit hex ARGB value keeps its bit
				// pattern.
				CallerLetterIcon introImage = new CallerLetterIcon(context, callerChar, (int) iconColor);										
				BitmapDrawable mypic = introImage.getDrawable();
				if (mypic != null)					
					callerViewImage.setImageDrawable(mypic);
			}
		}
	}


	/**
	 * Load contact display photo from a URI.
	 * 
	 * @param callerViewImage
	 *            The ImageView containing the photo.
	 * @param photoUri
	 *            The photo uri, "content://...contacts.display_photo..."
	 */ 
	public static void loadDisplayPhoto(ImageView callerViewImage, String photoUri) {	
		Context context = MyIDsApplication.getContext();
		Uri uri = Uri.parse(photoUri);

		Bitmap picBitm = ImageUtil.openDisplayPhotoFromPhotoUri (context, uri);	
		// When no bitmap is returned, the view keeps whatever image it already had.
		if (picBitm != null)  {
			Bitmap circulerBitm = ImageUtil.getCircleBitmap(picBitm);
			callerViewImage.setImageBitmap(circulerBitm);
		}
	}


	/**
	 * Loads a photo from a Uri, or from a file path if the Uri gives no bitmap. 
	 * 
	 * @param callerViewImage
	 *            The ImageView
	 * @param photoUri
	 *            The Uri of the photo.  This can be a data URI or other URI.
	 */
	public static void loadPhotoFromUri(ImageView callerViewImage, String photoUri) {
		Context context = MyIDsApplication.getContext();

		// data URI - get the contact photo from URI
		if (!TextUtils.isEmpty(photoUri)) {			
			Uri uri = Uri.parse(photoUri);
			Bitmap bitmap = ImageUtil.openPhotoFromBitmapStream(context, uri);
			// Only the file-path fallback is circle-cropped. A bitmap from the stream is set as it
			// is.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeFile(photoUri);
				bitmap = ImageUtil.getCircleBitmap(bitmap);
			}
			callerViewImage.setImageBitmap(bitmap);
		}
	}


	/**
	 * Fallback for any string that matched no pattern, including the empty string.
	 */
	private static void loadLetterAvatar(ImageView callerViewImage, final String mfText) {
		Context context = MyIDsApplication.getContext();

		// Generate letter char avatar
		int syncMode = AvatarStyle.SyncMode.colorFor(mfText);  
		Drawable colorDrawable = CallUtil.createAvatarDrawable(context, mfText, syncMode);
		callerViewImage.setImageDrawable(colorDrawable);			   	
	}


	/**
	 * Loads the default avatar icon.
	 * 
	 * @param contactView
	 *            The ImageView.
	 */
	public static void setDefaultAvatar(ImageView contactView) {
		if (contactView != null) {
			Context context = MyIDsApplication.getContext();

			// Also used when setContactPhoto gets a null string or exactly "#".
			ContactPlanIcon colorIcon = new ContactPlanIcon(context, PlanProfile.AVATAR, ItemStatus.NA);
			Drawable colorDrawable = colorIcon.getLayerDrawable();					
			contactView.setImageDrawable(colorDrawable); 							
		}
	}


	/**
	 * Renders the photo at the URI to the ImageView
	 * 
	 * @param imageView
	 *            The ImageView
	 * @param photoUri
	 *            The uri of the photo
	 */	
	public static void loadPhoto(ImageView imageView, String photoUri) { 
		Context context = MyIDsApplication.getContext();
		Uri uri = Uri.parse(photoUri);

		Bitmap bitmap = ImageUtil.openPhotoFromPhotoUri(context, uri);
		if (bitmap != null)  {
			Bitmap circulerBitm = ImageUtil.getCircleBitmap(bitmap);
			imageView.setImageBitmap(circulerBitm);
		}		
	}


	/**
	 * Renders thumb picture at the URI to the ImageView
	 * 
	 * @param imageView
	 *            The ImageView
	 * @param photoUri
	 *            The uri of the photo 
	 */	
	public static void loadThumbnail(ImageView imageView, String photoUri) { 
		Context context = MyIDsApplication.getContext();
		Uri uri = Uri.parse(photoUri);

		Bitmap bitmap = ImageUtil.openPhotoFromThumbUri(context, uri);
		if (bitmap != null)  {
			Bitmap circulerBitm = ImageUtil.getCircleBitmap(bitmap);
			imageView.setImageBitmap(circulerBitm);
		}		
	}


	/**
	 * Displays the photo image view contents, from the appropriate data source
	 * @param callerViewImage
	 * @param photoString
	 */
	public static void setContactPhoto(ImageView callerViewImage, String photoString) {

		// A null view does nothing. A null string gets the default avatar rather than a letter
		// avatar.
		if (callerViewImage != null) {
			if (photoString != null) { 

				Matcher thumnailMatch = thumbnailPattern.matcher(photoString);
				if (thumnailMatch.matches()) {
					loadThumbnail(callerViewImage, photoString);
				}
				else {
					Matcher photoMatch = photoPattern.matcher(photoString);				
					if (photoMatch.matches()) {
						loadPhoto(callerViewImage, photoString);						
					}
					else {					
						Matcher displayPhotoMatch = displayPhotoPattern.matcher(photoString);				
						if (displayPhotoMatch.matches()) {
							loadDisplayPhoto(callerViewImage, photoString);
						}
						else {
							Matcher dataMatch = dataPattern.matcher(photoString);				
							if (dataMatch.matches()) 
							{
								loadPhotoFromUri(callerViewImage, photoString);
							}
							else {						
								Matcher iconMatch = callerIconPattern.matcher(photoString);				
								if (iconMatch.matches()) {
									loadCallerIcon(callerViewImage, photoString);
								}
								else {
									Matcher hashMatch = hashPattern.matcher(photoString);
									if (hashMatch.matches()) {
										ContactPhotoLoader.setDefaultAvatar(callerViewImage);
									}
									else {							
										loadLetterAvatar(callerViewImage, photoString);
									}
								}
							}

						}
					}
				}
			}
			else {
				ContactPhotoLoader.setDefaultAvatar(callerViewImage);
			}
		}

	}

}
