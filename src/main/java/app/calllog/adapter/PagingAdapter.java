/*
 * Supplies the home screen tabs to a fragment state pager. The constructor builds one fragment per
 * tab, keyed by tab index. The order depends on whether the client is SMS-only: call groups,
 * message threads and contacts in phone mode, or only threads and contacts otherwise. getCount and
 * getPageTitle read the same setting on every call, so they match the stored fragments only while
 * that setting keeps the value it had at construction.
 */
package app.calllog.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.ui.fragments.ThreadListFragment;
import com.sydera.myids.ui.main.fragments.CallGroupFragment;
import com.sydera.myids.ui.main.fragments.ContactsFragment;
import com.sydera.myids.ui.main.fragments.HomeFragment;

import app.log.SecureLog;

import java.util.HashMap;
import java.util.Map;

public class PagingAdapter extends androidx.legacy.app.FragmentStatePagerAdapter {
	private static final String TAG = "PagingAdapter";
	Context context = null;

	/**
	 * Maps tab index to fragment. createFragments fills it once; getItem and getFragment read it
	 * and get null for an index with no entry.
	 */
	private Map<Integer, HomeFragment> fragments = new HashMap<Integer, HomeFragment>();

	public PagingAdapter(Context context, FragmentManager fm) {
		super(fm);

		this.context = context;
		if (fragments.size() == 0) {
			createFragments();
		}		
	}

	private Fragment fragmentAt(int position) {
		return (Fragment) fragments.get(Integer.valueOf(position));
	}

	/**
	 * Creates all Fragments that are displayed as Tabs. 
	 */
	private void createFragments() {
		if (fragments.size() == 0) {

			boolean phoneMode = !MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient();
			if (phoneMode) {
				fragments.put(0, CallGroupFragment.newInstance());
				fragments.put(1, ThreadListFragment.newInstance());
				fragments.put(2, ContactsFragment.newInstance());
			} else {
				fragments.put(0, ThreadListFragment.newInstance());
				fragments.put(1, ContactsFragment.newInstance());				
			}
		}
	}

	public HomeFragment getFragment(int position) {
		return fragments.get(position);
	}

	// tab count
	@Override
	public int getCount() {
		boolean phoneMode = !MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient();
		return phoneMode ? 3 : 2;		
	}

	// fragment for a tab
	@Override
	public Fragment getItem(int position) {
		try	{
            return fragmentAt(position);
        }
		catch(Exception ex){
            // Any failure is logged and yields a null fragment instead of propagating.
            SecureLog.infoStrict(TAG, "getItem..." + ex.getMessage());
            return null;
        }
	}

	// tab title
	@Override
	public String getPageTitle(int position) {
		boolean phoneMode = !MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient();
		if (phoneMode) {
			switch (position) {
	            case 0: return CallGroupFragment.getScreenTitle(context, position);
	            case 1: return ThreadListFragment.getTitle(context, position);
	            case 2: return ContactsFragment.getScreenTitle(context, position);
	            // Positions past the last tab fall back to the contacts title.
	            default: return ContactsFragment.getScreenTitle(context, position);
			}
		} else {
			switch (position) {
			    case 0: return ThreadListFragment.getTitle(context, position);  
	            case 1: return ContactsFragment.getScreenTitle(context, position);
	            default: return ContactsFragment.getScreenTitle(context, position);
			}
		}
	}
}
