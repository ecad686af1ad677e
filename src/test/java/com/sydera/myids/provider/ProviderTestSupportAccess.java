package com.sydera.myids.provider;

/** Lets tests in other packages reset the shared helpers. */
public final class ProviderTestSupportAccess {
    private ProviderTestSupportAccess() {
    }

    public static void forgetHelpers() throws Exception {
        ProviderTestSupport.forgetHelpers();
    }
}
