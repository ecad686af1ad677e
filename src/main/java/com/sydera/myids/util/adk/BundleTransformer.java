package com.sydera.myids.util.adk;

import android.os.Bundle;

/**
 * Every operation takes and returns an android.os.Bundle unless its signature says otherwise.
 * There are no default methods, so an implementing class must supply all of them.
 */
public abstract interface BundleTransformer {

    Bundle bundleOpA(Bundle bundle);

    Bundle bundleOpB(Bundle bundle);

    Bundle bundleOpC(Bundle bundle);

    Bundle bundleOpD(Bundle bundle);

    Bundle bundleOpE(Bundle bundle);

    Bundle bundleOpF(Bundle bundle);

    Bundle bundleOpG(Bundle bundle);

    Bundle bundleOpH(Bundle bundle);

    Bundle bundleOpI(Bundle bundle);

    Bundle bundleOpJ(Bundle bundle);

    Bundle bundleOpK(Bundle bundle);

    Bundle bundleOpL(Bundle bundle);

    Bundle bundleOpM(Bundle bundle);

    Bundle bundleOpN(Bundle bundle);

    Bundle bundleOpO(Bundle bundle);

    Bundle bundleOpP(Bundle bundle);

    Bundle bundleOpQ(Bundle bundle);

    Bundle bundleOpR(Bundle bundle);

    Bundle bundleOpS(Bundle bundle);

    Bundle bundleOpT(Bundle bundle);

    Bundle bundleOpU(Bundle bundle);

    Bundle bundleOpV(Bundle bundle);

    Bundle bundleOpW(Bundle bundle);

    Bundle bundleOpX(Bundle bundle);

    Bundle bundleOpY(Bundle bundle);

    Bundle bundleOpZ(Bundle bundle);


    /**
     * Most letters in this group come in a plain and a 0-suffixed form; Y and Z have only the
     * plain form.
     */
    Bundle bundleAltA(Bundle bundle);

    Bundle bundleAltA0(Bundle bundle);

    Bundle bundleAltB(Bundle bundle);

    Bundle bundleAltB0(Bundle bundle);

    Bundle bundleAltC(Bundle bundle);

    Bundle bundleAltC0(Bundle bundle);

    Bundle bundleAltD(Bundle bundle);

    Bundle bundleAltD0(Bundle bundle);

    Bundle bundleAltE(Bundle bundle);

    Bundle bundleAltE0(Bundle bundle);

    Bundle bundleAltF(Bundle bundle);

    /**
     * Takes a String alongside the Bundle, as do bundleAltJ0 and bundleAltV.
     */
    Bundle bundleAltF0(Bundle bundle, String ref1);

    Bundle bundleAltG(Bundle bundle);

    Bundle bundleAltG0(Bundle bundle);

    Bundle bundleAltH(Bundle bundle);

    Bundle bundleAltH0(Bundle bundle);

    Bundle bundleAltI(Bundle bundle);

    Bundle bundleAltI0(Bundle bundle);

    Bundle bundleAltJ(Bundle bundle);

    Bundle bundleAltJ0(Bundle bundle, String ref1);

    Bundle bundleAltK(Bundle bundle);

    Bundle bundleAltK0(Bundle bundle);

    Bundle bundleAltL(Bundle bundle);

    Bundle bundleAltL0(Bundle bundle);

    Bundle bundleAltM(Bundle bundle);

    Bundle bundleAltM0(Bundle bundle);

    Bundle bundleAltN(Bundle bundle);

    Bundle bundleAltN0(Bundle bundle);

    Bundle bundleAltO(Bundle bundle);

    Bundle bundleAltO0(Bundle bundle);

    Bundle bundleAltP(Bundle bundle);

    Bundle bundleAltP0(Bundle bundle);

    /**
     * Takes only a String and no Bundle, so the result is built without an input Bundle.
     */
    Bundle bundleAltQ(String ref);

    Bundle bundleAltQ0(Bundle bundle);

    /**
     * Takes two Strings and an int in place of a Bundle.
     */
    Bundle bundleAltR(String ref1, String ref2, int ref3);

    Bundle bundleAltR0(Bundle bundle);

    Bundle bundleAltS(Bundle bundle);

    Bundle bundleAltS0(Bundle bundle);

    Bundle bundleAltT(Bundle bundle);

    Bundle bundleAltT0(Bundle bundle);

    Bundle bundleAltU(Bundle bundle);

    Bundle bundleAltU0(Bundle bundle);

    Bundle bundleAltV(Bundle bundle, String ref1);

    Bundle bundleAltV0(Bundle bundle);

    Bundle bundleAltW(Bundle bundle);

    Bundle bundleAltW0(Bundle bundle);

    Bundle bundleAltX(Bundle bundle);

    Bundle bundleAltX0(Bundle bundle);

    Bundle bundleAltY(Bundle bundle);

    Bundle bundleAltZ(Bundle bundle);

}
