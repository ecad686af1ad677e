/* Stand-in for the code-scanner library (com.budiyev.android:code-scanner, not served; it drives the camera),
 * written from this app's callers. There is no camera: the decode callback fires only with text that a test
 * (or the start) hands to CodeScannerView.decodeText while the preview runs. */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
