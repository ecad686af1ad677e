/*
 * A ShapeDrawable subclass that adds no fields, constructors or overrides.
 */
package com.sydera.myids.ui.util;

import android.graphics.drawable.ShapeDrawable;

public class ColoredShapeDrawable extends ShapeDrawable {
}
