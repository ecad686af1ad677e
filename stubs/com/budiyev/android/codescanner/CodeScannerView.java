/* Stand-in for the code-scanner library (com.budiyev.android:code-scanner, not served; it drives the camera),
 * written from this app's callers. There is no camera: the decode callback fires only with text that a test
 * (or the start) hands to CodeScannerView.decodeText while the preview runs.
 * The view stands where the camera preview would be. */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    CodeScanner scanner;

    public CodeScannerView(Context context) { super(context); }

    public CodeScannerView(Context context, AttributeSet attrs) { super(context, attrs); }

    public CodeScannerView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /** What a camera frame holding a code with this text would give; ignored while no preview runs. */
    public void decodeText(String text) {
        if (scanner != null) scanner.decoded(text);
    }
}
