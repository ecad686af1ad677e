/*
 * Looks up a country flag for a phone number and shows it in an ImageView without blocking the UI
 * thread. loadContactImage converts numbers without a leading "+" with E164NumberUtils, then
 * starts an ImageLoadTask. The task asks CountryInfo.getFlagForNumber for a drawable resource id
 * in doInBackground, and onPostExecute sets that id on the view on the UI thread.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import app.country.CountryInfo;

import com.sydera.myids.util.E164NumberUtils;

public class ContactImageLoader
{
    public static void loadContactImage( final Context context, ImageView imageView, String number )
    {
        // A null or empty number starts no task, so the view keeps whatever image it already had.
        if ( number != null && number.length() >= 1 ) {

            // Normalize numbers not already in E164 format
            if ( !number.startsWith("+") ) {
                number = E164NumberUtils.normalizeNumber(number);
            }
            // Each call creates a new task, because an AsyncTask instance can be executed only
            // once.
            ImageLoadTask task = new ImageLoadTask(context, imageView );
            task.execute( number );
        }
    }


    // ImageLoadTask -----------------------
    private static class ImageLoadTask extends AsyncTask<String, Integer, Integer> {

        private final Context   context;
        private final ImageView imageView;

        ImageLoadTask(final Context _context, final ImageView _imageView ) {
            context   = _context;
            imageView = _imageView;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Only the first argument is used; loadContactImage always passes exactly one number.
            String number = params[0];
            Integer res = CountryInfo.getFlagForNumber( context, number );
            return res;
        }

        @Override
        protected void onPostExecute(Integer result) {
            imageView.setImageResource(result);
        }
    }  // END IMAGE TASK
}
