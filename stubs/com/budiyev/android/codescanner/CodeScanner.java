/* Stand-in for the code-scanner library (com.budiyev.android:code-scanner, not served; it drives the camera),
 * written from this app's callers. There is no camera: the decode callback fires only with text that a test
 * (or the start) hands to CodeScannerView.decodeText while the preview runs. */
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CodeScanner {
    public static final int CAMERA_BACK = -1;
    public static final List<BarcodeFormat> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private int camera = CAMERA_BACK;
    private List<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QR_CODE);
    private AutoFocusMode autoFocusMode = AutoFocusMode.SAFE;
    private ScanMode scanMode = ScanMode.SINGLE;
    private boolean autoFocusEnabled = true;
    private boolean touchFocusEnabled = true;
    private boolean flashEnabled;
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView view) {
        view.scanner = this;
    }

    public int getCamera() { return camera; }
    public void setCamera(int camera) { this.camera = camera; }
    public List<BarcodeFormat> getFormats() { return formats; }
    public void setFormats(List<BarcodeFormat> formats) { this.formats = formats; }
    public AutoFocusMode getAutoFocusMode() { return autoFocusMode; }
    public void setAutoFocusMode(AutoFocusMode autoFocusMode) { this.autoFocusMode = autoFocusMode; }
    public ScanMode getScanMode() { return scanMode; }
    public void setScanMode(ScanMode scanMode) { this.scanMode = scanMode; }
    public boolean isAutoFocusEnabled() { return autoFocusEnabled; }
    public void setAutoFocusEnabled(boolean enabled) { autoFocusEnabled = enabled; }
    public boolean isTouchFocusEnabled() { return touchFocusEnabled; }
    public void setTouchFocusEnabled(boolean enabled) { touchFocusEnabled = enabled; }
    public boolean isFlashEnabled() { return flashEnabled; }
    public void setFlashEnabled(boolean enabled) { flashEnabled = enabled; }
    public DecodeCallback getDecodeCallback() { return decodeCallback; }
    public void setDecodeCallback(DecodeCallback callback) { decodeCallback = callback; }
    public ErrorCallback getErrorCallback() { return errorCallback; }
    public void setErrorCallback(ErrorCallback callback) { errorCallback = callback; }

    /**
     * Only sets a flag, unlike the library, which opens the camera here.
     */
    public void startPreview() { previewActive = true; }

    public void releaseResources() { previewActive = false; }

    /** Called from a worker thread, as a camera decoder would; in SINGLE mode the preview then stops. */
    void decoded(String text) {
        final DecodeCallback callback = decodeCallback;
        // Only text from a running preview gets through, and only while QR_CODE is in the format
        // list. The Result always names QR_CODE, unlike the library, which decodes each listed
        // format.
        if (!previewActive || callback == null || !formats.contains(BarcodeFormat.QR_CODE)) return;
        if (scanMode == ScanMode.SINGLE) previewActive = false;
        final Result result = new Result(text, null, null, BarcodeFormat.QR_CODE);
        Thread worker = new Thread(() -> callback.onDecoded(result));
        worker.start();
        // The caller blocks here until the callback returns.
        try { worker.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
