/*
 * A mutable property reference bound to one QRScannerFragment, so the fragment's codeScanner can
 * be read or replaced through the fragment's static accessors.
 */
package com.sydera.myids.ui.new_onboarding;

import com.budiyev.android.codescanner.CodeScanner;

import kotlin.Metadata;
import kotlin.jvm.internal.MutablePropertyReference0Impl;

import org.jetbrains.annotations.Nullable;

@Metadata(
   bv = {1, 0, 3},
   d1 = {},
   d2 = {},
   k = 3,
   mv = {1, 4, 0}
)
final class QRScannerCodeScannerRef extends MutablePropertyReference0Impl {
   QRScannerCodeScannerRef(QRScannerFragment fragment) {
      super(fragment, QRScannerFragment.class, "codeScanner", "getCodeScanner()Lcom/budiyev/android/codescanner/CodeScanner;", 0);
   }

   @Override
   @Nullable
   public Object get() {
      // The receiver is the fragment passed to the constructor; a value of any other type fails
      // the cast in set.
      return QRScannerFragment.access$getCodeScanner$p((QRScannerFragment)this.receiver);
   }

   @Override
   public void set(@Nullable Object value) {
      QRScannerFragment.access$setCodeScanner$p((QRScannerFragment)this.receiver, (CodeScanner)value);
   }
}
