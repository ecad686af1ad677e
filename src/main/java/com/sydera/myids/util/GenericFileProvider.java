/*
 * Adds nothing to FileProvider; all content URI handling is inherited from it.
 */
package com.sydera.myids.util;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider { }
