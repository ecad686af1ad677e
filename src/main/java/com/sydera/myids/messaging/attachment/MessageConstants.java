/*
 * Shared constants for attachments: the folder suffix PictureHandler appends to the files path, a
 * type code, and action keys.
 */
package com.sydera.myids.messaging.attachment;

public class MessageConstants {


    public static final String MULTI_LINE_PATH = "/MultiLine";
    public static final int MULTI_LINE_TYPE = 1;

    public interface ActionKeys{
        String ACTION_CAMERA = "action-camera";
        String ACTION_GALLERY = "action-gallery";
        String ACTION_COPY = "action-copy";
        String IMAGE_PATH = "image-path";
    }
}
