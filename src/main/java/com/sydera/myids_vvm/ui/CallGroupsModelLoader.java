/*
 * Loads message records on a background thread and hands the result to a callback. load stores the
 * query parameters and starts a worker thread. That thread closes the current record's cursor,
 * fills a fresh MessageRecord, swaps it in as provider, passes it to the adapter, and then
 * registers the content observer on it. providerLock guards the swap of provider against the
 * cursor close done by other worker threads. reload repeats the last load, and close releases the
 * observer and cursor.
 */
package com.sydera.myids_vvm.ui;

import android.content.Context;
import android.database.ContentObserver;

import com.sydera.branding.provider.MessageRecord;
import com.sydera.branding.provider.ProviderRecord;
import com.sydera.myids_vvm.adapter.GreetingsCallback;

import app.log.SecureLog;
import app.main.VvmApp;

public class CallGroupsModelLoader {
	private static final String TAG = "CallGroupsModelLoader";
	/**
	 * Guards reads and writes of provider between worker threads started by load.
	 */
	private final Object providerLock = new Object();
	/**
	 * provider.
	 */
	protected ProviderRecord provider;
	/**
	 * adapter.
	 */
	protected GreetingsCallback adapter;
	/**
	 * observer.
	 */
	protected ContentObserver observer;
	/**
	 * context.
	 */
	private Context context;

	public CallGroupsModelLoader(ProviderRecord provider,
			GreetingsCallback adapter, ContentObserver observer) {
		super();
		this.provider = provider;
		this.adapter = adapter;
		this.observer = observer;
	}
	protected String selection = null;
	protected String[] selectionArgs = null;
	protected String sortOrder = null;

	/**
	 * get query result provider.
	 *
	 * @param selectionParam
	 *            : selection
	 * @param selectionArgsParam
	 *            : selection args.
	 * @param sortOrderParam
	 *            : sortorder.
	 * @param provider2
	 *            : provider
	 * @return boolean value.
	 */
	private boolean query(String selectionParam, final String[] selectionArgsParam,
			final String sortOrderParam, final MessageRecord provider2) {
		// Returns false when loadWhere reports failure or throws; the exception is printed, not
		// rethrown.
		boolean getResult = false;
		try {
			// The selection and its two arguments are fixed here: the string "2" and the
			// configured last update time. The selection parameters passed in are not used in the
			// query; only the sort order is forwarded to loadWhere.
			final String[] queryArgs = new String[2];
			queryArgs[0] = String.valueOf(2);
			queryArgs[1] = String.valueOf(VvmApp.getConfig().getLastUpdateTime());
			final String querySelection = "type=? AND identity =?";

			SecureLog.info(TAG,
					"onCreateLoader() Message Selection: " + querySelection);
			getResult = provider2.loadWhere(querySelection, queryArgs, sortOrderParam);
			SecureLog.info(TAG, "get result: " + getResult + " for query: " + querySelection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResult;
	}

	/**
	 * query load.
	 *
	 * @param selectionParam
	 *            : selection
	 * @param selectionArgsParam
	 *            : selection args.
	 * @param sortOrderParam
	 *            : sort order.
	 */
	public void load(final String selectionParam, final String[] selectionArgsParam,
			final String sortOrderParam) {
		// Stored so that reload can repeat the same request later.
		selection = selectionParam;
		selectionArgs = selectionArgsParam;
		sortOrder = sortOrderParam;

		new Thread(new Runnable() {
			@Override
			public void run() {
				MessageRecord provider2 = null;

				boolean getResult = false;
				// Closes the previous record's cursor before loading, so the old cursor is not
				// left open once the record is replaced.
				synchronized (providerLock) {
					if (provider != null) {
						provider.closeCursor();
					}
				}

				try {
					provider2 = new MessageRecord();
					provider2.setCloseWhenEmpty(false);
					getResult = query(selection, selectionArgs, sortOrder, provider2);
					SecureLog.debug(TAG, "Got get result :" + getResult);

				} catch (Exception e) {
					SecureLog.debug(TAG, "Exception :" + e.getMessage());
				}
				// provider2 is null here only if the MessageRecord constructor threw; the adapter
				// then gets nothing and the old, closed provider stays in place.
				if (provider2 != null) {

					synchronized (providerLock) {
						provider = provider2;
						if (adapter != null) {
							SecureLog.debug(TAG, "load Complete start");
							adapter.handleProvider(provider2);
							SecureLog.debug(TAG, "load Complete done");
						}
						SecureLog.debug(TAG, "set the model value");
					}

				}

				if (observer != null) {
					SecureLog.debug(TAG, "Registering content observer");
					// Registers on provider, which after a successful swap is the record just
					// loaded; this read happens outside providerLock.
					if (provider != null) {
						provider.registerObserver(observer);
						SecureLog.debug(TAG, "Registering content observer done");
					}
				}
			}

		}).start();
	}

	/**
	 * Reuses the parameters stored by the last load; before any load they are all null.
	 */
	public void reload() {
		load(selection, selectionArgs, sortOrder);
	}

	public void close() {
		// Assumes provider is set, either by the constructor or by a finished load; the observer
		// is removed before the cursor is closed.
		if (observer != null) {
			provider.unregisterObserver(observer);
		}
		provider.closeCursor();
	}
}
