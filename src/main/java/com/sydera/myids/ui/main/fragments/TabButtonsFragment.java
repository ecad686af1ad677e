/*
 * Turns touches on a vertical strip of "#" and A–Z tabs into a chosen letter for registered
 * ViewCallback listeners. onTouch hit-tests the touch point against the strip's children and moves
 * an overlay to show the touched letter. On down it calls onViewRefresh on each listener and shows
 * the overlay. On up or cancel, handleUpEvent hides the overlay, calls onViewDetached on each
 * listener, then looks for the nearest letter that has a settings-store request for the current
 * identity and passes it to onViewAttached. Child positions in the strip are used directly as
 * indexes into the tab list, so the layout order must match it.
 */
package com.sydera.myids.ui.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.view.TabButtonsView;

import app.ui.callbacks.ViewCallback;
import app.contact.Identity;
import app.log.SecureLog;

import java.util.ArrayList;
import java.util.List;

public class TabButtonsFragment extends MAMFragment implements View.OnTouchListener
{
	public static final String TAG = "TabButtonsFragment";

	private List<ViewCallback> listeners = new ArrayList<>();

	/**
	 * Holds the current identity captured in onMAMCreate; it is closed in onMAMDestroy.
	 */
	private Identity database;
	private View rootView;
	private RelativeLayout overlay;
	private TextView overlayText;
	private LinearLayout tabButtonsLayout;

	private List<TabButtonsView.TabItem> tabButtons;

	/**
	 * Builds 27 entries: index 0 is "#" (tab_button_27), and indexes 1 to 26 are A to Z.
	 */
	private void buildTabList()
	{
		tabButtons = new ArrayList<>();
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_27,"#"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_1,"A"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_2,"B"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_3,"C"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_4,"D"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_5,"E"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_6,"F"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_7,"G"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_8,"H"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_9,"I"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_10,"J"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_11,"K"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_12,"L"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_13,"M"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_14,"N"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_15,"O"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_16,"P"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_17,"Q"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_18,"R"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_19,"S"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_20,"T"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_21,"U"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_22,"V"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_23,"W"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_24,"X"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_25,"Y"));
		tabButtons.add(new TabButtonsView.TabItem(R.id.tab_button_26,"Z"));
	}

	/**
	 * Checks pos first, then scans forward from pos, then backward from pos - 1. Example: touching
	 * C with no request for C or D but one for E returns E. Any exception, such as a bad index or
	 * a null identity, is swallowed and yields null.
	 */
	private TabButtonsView.TabItem findAvailableTab(int pos)
	{
		try
		{
			TabButtonsView.TabItem tabItem = tabButtons.get(pos);

			if (MyIDsApplication.getSettingsStore().findRequestByName(database.getRowId(), tabItem.label) != null)
			{
				return tabItem;
			}

			// Find next available tab
			for(int i = pos; i < tabButtons.size(); i++)
			{
				tabItem = tabButtons.get(i);

				if(MyIDsApplication.getSettingsStore().findRequestByName(database.getRowId(), tabItem.label) != null)
				{
					return tabItem;
				}
			}

			// Find previous available tab
			for(int i = (pos - 1) ; i >= 0; i--)
			{
				tabItem = tabButtons.get(i);

				if (MyIDsApplication.getSettingsStore().findRequestByName(database.getRowId(), tabItem.label) != null)
				{
					return tabItem;
				}
			}
		}
		catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Bounds are inclusive, so a point on a shared edge goes to the lower index. Returns -1 when
	 * no child contains the point.
	 */
	private int findTabIndexAt(LinearLayout view, float x, float y)
	{
		int index = -1;
		TextView tb;

		for (int i = 0; i < view.getChildCount(); i++)
		{
			tb = (TextView) view.getChildAt(i);
			if (tb != null)
			{
				float pos_x = tb.getX();
				float pos_y = tb.getY();
				float w = (float) tb.getWidth();
				float h = (float) tb.getHeight();

				if (x >= pos_x && x <= (pos_x + w) && y >= pos_y && y <= (pos_y + h))
				{
					return i;
				}
			}
		}

		return index;
	}

	private void handleUpEvent(View view, int index)
	{
		SecureLog.debug(TAG, "handleUpEvent: " + index);
		// Listeners are always detached, even when no tab is hit or found; attach happens only for
		// a valid index with an available tab.
		for(ViewCallback callback: listeners)
		{
			callback.onViewDetached();
		}

		overlay.setVisibility(View.GONE);

		if(index != -1)
		{
			TabButtonsView.TabItem tabItem = findAvailableTab(index);
			if (tabItem != null)
			{
				for (ViewCallback callback : listeners)
				{
					callback.onViewAttached(view, tabItem);
				}
			}
		}
	}

	private void updateOverlay(LinearLayout view, int index)
	{
		// find the top of the first visible tab view to place the overlay at
		int top = 0;
		boolean visibleFound = false;
		TextView textView;

		if (index == -1)
		{
			return;
		}

		// The overlay top comes from the touched child if it is visible, or from the first visible
		// child past index 21. Touching Y (24) with V (22) visible therefore places the overlay at
		// V's top.
		for (int i = 0; i < view.getChildCount() && visibleFound == false; i++)
		{
			textView = (TextView) view.getChildAt(i);
			if (textView != null)
			{
				if (textView.getVisibility() == View.VISIBLE && (i == index || i > 21))
				{
					top = textView.getTop();
					visibleFound = true;
				}
			}
		}

		if (visibleFound == true && overlay != null)
		{
			overlay.setTop(top);

			String currentLetter = "A";

			// The overlay shows the label of the touched index, even if the overlay's position
			// came from another child.
			if (tabButtons != null && tabButtons.get(index) != null)
			{
				currentLetter = tabButtons.get(index).label;
			}

			if (overlayText != null)
			{
				overlayText.setText(currentLetter);
			}
		}
	}

	private void showAllTabs()
	{
		// Runs on every resume, so any tab hidden elsewhere becomes visible again.
		for (TabButtonsView.TabItem tabItem : tabButtons)
		{
			TextView view = (TextView) rootView.findViewById(tabItem.viewId);
			if (view != null)
			{
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	public void removeListener(ViewCallback listener)
	{
		listeners.remove(listener);
	}

	public void addListener(ViewCallback listener)
	{
		// Duplicate registrations are ignored, so each listener is notified once per event.
		if (listeners.contains(listener) == false)
		{
			listeners.add(listener);
		}
	}

	@Override
	public View getView()
	{
		return rootView;
	}

	@Override
	public void onMAMCreate(@Nullable Bundle savedInstanceState)
	{
		super.onMAMCreate(savedInstanceState);
		// Save the identity of the current user
		database = MyIDsApplication.getCurrentIdentity();
		buildTabList();
	}

	@Override
	@Nullable
	public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		SecureLog.info(TAG, "onCreateView()");

		getArguments();
		SecureLog.info(TAG, "onCreate()");

		setHasOptionsMenu(true);

		// Inflate the view and grab references to widgets
		rootView = inflater.inflate(R.layout.fragment_tab_buttons, container, false);
		overlay = (RelativeLayout) rootView.findViewById(R.id.tab_overlay);

		// Hide the overlay just incase it is visible
		overlay.setVisibility(View.GONE);

		// Install touch event handler
		tabButtonsLayout = (LinearLayout) rootView.findViewById(R.id.tab_buttons);
		tabButtonsLayout.setOnTouchListener(this);
		tabButtonsLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Do nothing
			}
		});

		overlayText = (TextView) rootView.findViewById(R.id.tab_overlay_text);
		return rootView;
	}

	@Override
	public void onMAMDestroy()
	{
		super.onMAMDestroy();

		if (database != null)
		{
			database.close();
		}
	}

	@Override
	public void onMAMResume()
	{
		super.onMAMResume();
		showAllTabs();
	}

	@Override
	public void onMAMViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onMAMViewCreated(view, savedInstanceState);

	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		int index;
		LinearLayout tabItemsView;

		int action = event.getAction();
		tabItemsView = (LinearLayout) view;

		index = findTabIndexAt(tabItemsView, event.getX(), event.getY());

		// The overlay is repositioned on every event, including moves, before the action is
		// examined.
		if (index != -1)
		{
			SecureLog.debug(TAG, "Index: " + tabButtons.get(index).label);
			updateOverlay(tabItemsView, index);
		}

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				for(ViewCallback callback : listeners)
				{
					callback.onViewRefresh();
				}

				// Show the Overlay
				overlay.setVisibility(View.VISIBLE);

				// Returning true on down is what makes the layout receive the following move, up
				// and cancel events.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				SecureLog.debug(TAG, "ACTION_UP - X: " + event.getX() + "   Y: " + event.getY());
				handleUpEvent(view, index);
				return true;
			// Moves return false after the overlay update above; no listener is notified for them.
			default:
				return false;
		}
	}
}
