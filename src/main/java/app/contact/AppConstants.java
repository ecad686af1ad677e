/*
 * Defines the shared compile-time constants: string keys and type tags, thumbnail dimensions, tags
 * for fragment swapping, and a set of int codes whose values equal their name suffixes (CODE_1 is
 * 1, CODE_10002 is 10002). Java copies static final primitives and string literals into each class
 * that reads them, so changing a value here needs every user recompiled.
 */
package app.contact;

public class AppConstants {


    public static final java.lang.String USER_PHOTO_THUMB_TYPE = "UserPhotoThumb";

    /**
     * Width and height are both 240, so thumbnails are square.
     */
    public static final int THUMB_WIDTH=240;
    public static final int THUMB_HEIGHT=240;

    /**
     * Each CODE_ constant holds the number in its own name, so renaming one without changing its
     * value, or the reverse, breaks that match.
     */
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;

    public static final int CODE_101 = 101;
    public static final int CODE_110 = 110;

    public static final int CODE_201 = 201;
    public static final int CODE_203 = 203;
    public static final int CODE_210 = 210;

    public static final int CODE_301 = 301;
    public static final int CODE_302 = 302;
    public static final int CODE_303 = 303;

    public static final int CODE_401 = 401;
    public static final int CODE_402 = 402;

    public static final int  CODE_501 = 501;

    public static final int CODE_601 = 601;

    public static final int CODE_701 = 701;

    public static final int CODE_10001 = 10001;
    public static final int CODE_10002 = 10002;


    public static final String SWAP_FRAGMENT_TAG = "SwapFragment";
    public static final int CODE_1000 = 1000;
    public static final String SWAP_TEMPLATE_TAG = "SwapTemplate";

    /**
     * Key strings are case-sensitive literals in mixed styles ("ContactID" but "searchQuery" and
     * "image_path"), so a reader must use the constant, not retype the text.
     */
    public static final String IDENTITY_KEY  = "Identity";
    public static final String CONTACT_ID_KEY  = "ContactID";
    public static final String PHONE_NUMBER_KEY = "PhoneNumber";
    public static final String CALL_GROUP_ID_KEY = "CallGroupId";
    public static final String CONTACT_NAME_KEY = "ContactName";
    public static final String IDENTITY_BALANCE_KEY = "IdentityBalance";

    public static final String THREAD_ID_KEY = "ThreadID";
    public static final String THREAD_TYPE_KEY = "ThreadType";
    public static final String SEARCH_QUERY_KEY = "searchQuery";

    public static final String ACCESS_CODE_KEY = "AccessCode";
    public static final String IDENTITY_NAME_KEY = "IdentityName";
    public static final String IMAGE_PATH_KEY = "image_path";
    public static final String ACCEPT_CALL_KEY = "accept_call";
    /**
     * "UserPhotoThumb_" does not start with "UserPhoto_", because the thumb prefix has "T" where
     * this one has "_", so a prefix check on one never matches the other's names.
     */
    public static final String USER_PHOTO_PREFIX = "UserPhoto_";
    public static final String USER_PHOTO_THUMB_PREFIX = "UserPhotoThumb_";
    /**
     * "UserPhoto" is a prefix of USER_PHOTO_THUMB_TYPE ("UserPhotoThumb"), so a startsWith test on
     * this type also matches thumbnail types; compare with equals to tell them apart.
     */
    public static final String USER_PHOTO_TYPE = "UserPhoto";
    public static final String PHOTO_URI_KEY = "PhotoURI";
    public static final String NEW_PHONE_NUMBER_KEY = "NewPhoneNumber";

    public static final String CONTACT_MOVE_INVISIBLE_KEY = "ContactMoveInvisible";
    public static final String CONTACT_ADD_KEY = "ContactAdd";

    public static final String EXCEPTION_MSG_KEY = "ExceptionMsg";

    public static final String ICON_COLOR_KEY = "IconColor";

    public static final String ADD_EXISTING_CONTACT_KEY = "AddExistingContact";

    public static final String IS_ITEM_EXCHANGE_CONTACT_KEY = "IsItemExchangeContact";
}
