/*
 * Empty class with no fields or methods.
 */
package com.sydera.myids_vvm.imap;

public class ImapPlaceholder {
}
