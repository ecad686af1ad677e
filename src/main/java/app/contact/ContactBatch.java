/*
 * Pairs a single ContentValues with a list of rows; rows starts empty and values starts null.
 */
package app.contact;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class ContactBatch {
    public ContentValues values;
    public List<ContentValues> rows;

    public ContactBatch() {
        this.rows = new ArrayList<ContentValues>();
    }
}
