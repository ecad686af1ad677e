package com.sydera.myids.messaging.ui.main;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.multilineforintune.R;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.ui.fragments.MessageDetailFragment;
import com.sydera.myids.ui.main.MoviusAppCompactActivity;
import com.sydera.myids.util.ThemeUtils;

import java.util.ArrayList;

/**
 * The conversation screen of one thread. MessageUtils.openMessageDetails starts it with the
 * extras Identity, ThreadID, ThreadType, PhoneNumber (recipients), searchQuery and image_path,
 * and it shows a MessageDetailFragment built from them.
 */
public class MessageDetailsActivity extends MoviusAppCompactActivity {

    public MessageDetailsActivity() {
        super();
        setContentLayoutId(R.layout.activity_contact_handler);
        theme = ThemeUtils.getNoActionBarTheme();
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // The conversation's title (setToolbarTitle) stays: resuming sets no line name over it.
        setThemeLocked(true);
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        long identityId = intent.getLongExtra("Identity", 0L);
        long threadId = intent.getLongExtra("ThreadID", 0L);
        int threadType = intent.getIntExtra("ThreadType", 0);
        ArrayList<RecipientContact> recipients = intent.getParcelableArrayListExtra("PhoneNumber");
        MessageDetailFragment fragment = MessageDetailFragment.newInstance(identityId, threadId, threadType, 0,
                recipients, intent.getStringExtra("searchQuery"), intent.getStringExtra("image_path"));
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_place, fragment, MessageDetailFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * Shows the conversation's title (the recipients' names) in the tool bar, as the screen's title: the bar
     * shows that again once the screen is created (the fragment sets it before).
     */
    public void setToolbarTitle(String title, int threadType) {
        setTitle(title);
    }
}
