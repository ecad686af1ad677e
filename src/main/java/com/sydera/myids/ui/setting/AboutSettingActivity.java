package com.sydera.myids.ui.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

import app.contact.GlobalSettings;

import app.log.SecureLog;

import java.util.ArrayList;
import java.util.List;

public class AboutSettingActivity extends SettingActivity {
    private static final boolean DEBUG = true;
    private String TAG = "AboutSettingActivity";

    @Override
    public boolean hasNoScrollLayout() {
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        String aboutUs = getResources().getString(R.string.about_us);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(aboutUs);
        }
        GlobalSettings gs = MyIDsApplication.getMainConfig().getGlobalSettings();
        ImageView imageView = (ImageView) findViewById(R.id.settings_about_us_image);
        if (imageView != null) {
            // The setting holds a file-system path. decodeFile returns null when the file is
            // missing or can't be decoded, and then the view keeps whatever image the layout gave
            // it.
            String imagePath = gs.getAboutUsImage();
            if (!TextUtils.isEmpty(imagePath)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 keeps full colour and alpha, at four bytes per pixel.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        // Set click listener for the about_us image
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        LinearLayout settingLinkLayout = (LinearLayout) findViewById(R.id.setting_link_layout);
        LinearLayout settingCopyrightLayout = (LinearLayout) findViewById(R.id.setting_copyright_layout);
        SecureLog.info(TAG, "gs.getBranded(), Checking whether client is branding or not" + gs.isBranded());
        if (gs.isBranded() && !MyIDsApplication.getMainConfig().getInitialConfig().isManaged() && !MyIDsApplication.getMainConfig().getInitialConfig().isManaged()) {
            // The order here must match linkImages below: link i is wired to icon i, for i from 0
            // to 3.
            List<String> links = new ArrayList<>();
            links.add(gs.getFacebookLink());
            links.add(gs.getTwitterLink());
            links.add(gs.getYoutubeLink());
            links.add(gs.getLinkedinLink());
            SecureLog.info(TAG, "gs.getLinkFacebook()" + gs.getFacebookLink() + ", gs.getLinkTwitter()" + gs.getTwitterLink() + ", gs.getLinkYouTube()" + gs.getYoutubeLink() + ", gs.getLinkLinkedIn()" + gs.getLinkedinLink());
            for (String link : links) {
                TextUtils.isEmpty(link);
            }
            int[] linkImages = {R.id.settings_link_facebook, R.id.settings_link_twitter, R.id.settings_link_youtube, R.id.settings_link_linkedin};

            // Counts the non-empty links. If it is still 0 after the loop, the whole link row is
            // made invisible.
            int linksValid = 0;
            for (int i = 0; i < linkImages.length; i++) {
                // The value is final so the click listener below can capture it.
                final String linkValue = links.get(i);
                boolean empty = TextUtils.isEmpty(linkValue);
                ImageView imageLink = findViewById(linkImages[i]);
                if (!empty) {
                    linksValid++;
                    imageLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            String link = linkValue;
                            Uri uri = Uri.parse(!link.startsWith("http") ? "http://" + link : link);
                            if (uri != null) {
                                browserIntent.setData(uri);
                                startActivity(browserIntent);
                            }
                        }
                    });
                }
                if (imageLink != null) {
                    // GONE takes an empty link's icon out of the layout, so the remaining icons
                    // close up.
                    imageLink.setVisibility(empty ? View.GONE : View.VISIBLE);
                }
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layout.getLayoutParams());
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.setting_link_layout);
                settingCopyrightLayout.setLayoutParams(layoutParams);
            }

            SecureLog.info(TAG, "List of social media links are added in portal" + linksValid);
            if (linksValid == 0) {
                LinearLayout mAboutUsLinkLayout = (LinearLayout) findViewById(R.id.setting_link_layout);
                if (mAboutUsLinkLayout != null) {
                    mAboutUsLinkLayout.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            SecureLog.info(TAG, "Social media links without branding");
            settingLinkLayout.setVisibility(View.INVISIBLE);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layout.getLayoutParams());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            settingCopyrightLayout.setLayoutParams(layoutParams);
        }
        TextView versionTxt = findViewById(R.id.setting_about_us_version);
        try {
            // Flags 0 asks only for basic package fields, which include versionName.
            PackageInfo pInfo = com.microsoft.intune.mam.client.content.pm.MAMPackageManagement.getPackageInfo(getPackageManager(), getPackageName(), 0);
            String version = pInfo.versionName;
            SecureLog.debug("About us app version", "Version: " + version);
            // The label text, one space, then the version name.
            versionTxt.setText(getResources().getString(R.string.about_us_version) + ' ' + version);
            versionTxt.setTextColor(getColor(R.color.black));
        } catch (Exception ee) {
            SecureLog.error(TAG, "exception : " + ee.getMessage());
            // Any lookup failure hides the version line, so no label is shown without its version.
            versionTxt.setVisibility(View.INVISIBLE);
        }
    }
}
