/* Stand-in for the Intune MAM SDK (not served; Microsoft Intune App SDK for Android): written from this app's callers.
 * A MediaRecorder, unchanged with no MAM policy in force. */
package com.microsoft.intune.mam.client.media;

import android.media.MediaRecorder;

public class MAMMediaRecorder extends MediaRecorder {
}
