/*
 * Sets up the walkthrough screen: onMAMCreateView inflates the layout, gives the pager a new
 * WalkthroughPagerAdapter that holds the host activity, and hides the activity's framework action
 * bar if it has one.
 */
package com.sydera.myids.ui.walkthrough;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.multilineforintune.R;

import app.calllog.adapter.WalkthroughPagerAdapter;

public class FragmentWalkthrough extends MAMFragment {

	private ViewPager viewPager;
	private WalkthroughPagerAdapter adapter;

	@Override
	public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view =  inflater.inflate(R.layout.fragment_walkthrough, container, false);
		viewPager=(ViewPager)view.findViewById(R.id.myviewpager);
		adapter = new WalkthroughPagerAdapter();
		adapter.setActivity(getActivity());
		viewPager.setAdapter(adapter);
		// Hide the Action Bar
		android.app.ActionBar actionBar = getActivity().getActionBar();
		// getActionBar returns null when the activity's theme has no framework action bar, so the
		// check avoids a NullPointerException in that case.
		if(actionBar !=null){
			actionBar.hide();
		}
		return view;

	}

}
