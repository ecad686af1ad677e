package com.sydera.webclientlibrary;

import android.os.Bundle;

/**
 * * Public Interface RequestCallback
 */
public interface RequestCallback
{
    // function to call in success
    void onSuccess(Bundle result);
    // function to call in failure
    void onFailure(Bundle result);
}
