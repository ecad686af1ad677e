/*
 * Icon drawable that adds nothing to PlanImageDrawable and passes context, profile and status
 * straight to its constructor.
 */
package com.sydera.myids.ui.util;

import android.content.Context;

import app.contact.ItemStatus;

public class PlainIcon extends PlanImageDrawable {


    public PlainIcon(Context context, PlanProfile profile, ItemStatus status) {
        super(context, profile, status);
    }

}
