/*
 * Loads call groups into a CallGroup that becomes the loader's model. The groups are filtered by
 * the active identity, by an optional missed-calls-only setting and by an optional search term.
 * loadModel stores the query parameters, closes the old model under a lock on the loader, and runs
 * queryCalls. It then swaps in the new group and hands it to the listener under the same lock, and
 * afterwards registers the content observer on it. queryCalls builds a selection string and an
 * argument list whose values follow the order of their ? placeholders, and passes both to
 * searchSorted.
 */
package com.sydera.myids.service.actions;

import android.database.ContentObserver;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.LikeEscaper;

import app.contact.CallGroup;
import app.contact.Identity;
import app.log.SecureLog;
import app.ui.callbacks.CursorCallback;

import java.util.List;

public class CallGroupsLoader extends ModelLoadTask{
    private static final String TAG = "CallGroupsModelLoader";

    public CallGroupsLoader(ContentContainer model, CursorCallback listener,
                            ContentObserver observer) {
        super(model, listener, observer);
    }


    /**
     * Returns searchSorted's result, or false when results is null or anything throws; exceptions
     * are logged and not rethrown. Each clause adds " AND " only if the selection already has
     * text, so any subset of clauses joins correctly.
     */
    private boolean queryCalls(String search, String[] params, String sortOrder,
                               CallGroup results) {
        Identity identity = null;
        boolean res = false;
        try {
            if (results != null) {
                final StringBuilder selection = new StringBuilder();
                final long identity0 = MyIDsApplication.getActiveIdentityId();
                identity = MyIDsApplication.getCurrentIdentity();

                // Values for the placeholders below are appended to this list after any entries
                // that came from params.
                final List<String> args = LikeEscaper.toList(params);

                // An active identity id of 0 or less adds no identity clause.
                if (identity0 > 0) {
                    if (selection.length() > 0) {
                        selection.append(" AND ");
                    }
                    selection.append("identity").append(" = ?");
                    args.add("" + identity0);
                }

                if (MyIDsApplication.getMainConfig().getInitialConfig().isViewMissedCalls()) {
                    if (selection.length() > 0) {
                        selection.append(" AND ");
                    }
                    selection.append("missed").append(" = ?");
                    args.add("1");
                }


                // Example: identity 7, missed-only off, search "55" and empty params give
                // "identity = ? AND ((phone_number like ? or display_name like ?) and phone_number
                // not like ?)". The args are "7", "%55%", "%55%" and the range start wrapped in %.
                if (!TextUtils.isEmpty(search)) {
                    if (selection.length() > 0) {
                        selection.append(" AND ");
                    }
                    selection.append("(");

                    selection.append("(").append("phone_number").append(" like ?")
                            .append(" or ").append("display_name").append(" like ?");
                    args.add("%" + search + "%");
                    args.add("%" + search + "%");

                    // Leave out calls whose number contains the current identity's range start
                    selection.append(") and ").append("phone_number")
                            .append(" not like ?)");
                    args.add("%" + identity.getRangeStart() + "%");
                }

                SecureLog.infoRedacted(TAG, "onCreateLoader() Calls Selection: " + selection.toString());

                res = results.searchSorted(selection.toString(), LikeEscaper.toArray(
                        args), sortOrder);
                SecureLog.infoRedacted(TAG, "get result: "+res+" for query: "+selection.toString());

            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "Exception :" + ex.getMessage());
        } finally {
            // Closed in finally, so the identity is released whether the query succeeds or throws.
            if (identity != null) {
                identity.close();
            }
        }
        return res;
    }


    @Override
    public void loadModel(String search, String[] selectionArgs, String sortOrder) {
        this.search = search;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        // The loader itself is the monitor that guards closing and replacing model.
        final Object lock = this;
        CallGroup call = null;
        synchronized (lock) {
            if (model != null) {
                model.close();
            }
        }
        try {
            call = new CallGroup();
            call.setCloseWhenEmpty(false);
            boolean res = queryCalls(CallGroupsLoader.this.search, CallGroupsLoader.this.selectionArgs, CallGroupsLoader.this.sortOrder, call);
            SecureLog.debug(TAG, "Got get result :"+res);
        } catch (Exception ex) {
            SecureLog.debug(TAG, "Exception :" + ex.getMessage());


        }
        // call is null only if the CallGroup constructor throws; model and listener are then left
        // as they were.
        if (call != null) {
            synchronized (lock) {
                model = call;
                if (listener != null) {
                    SecureLog.debug(TAG, "load Complete start");
                    // The listener receives the group even when queryCalls returned false.
                    listener.onContactSelected(call);
                    SecureLog.debug(TAG, "load Complete done");
                }
                SecureLog.debug(TAG, "set the model value");
            }
        }
        // Registration runs outside the lock, on whatever model holds at this point.
        if (observer != null) {
            SecureLog.debug(TAG, "Registering content observer");
            if (model != null) {
                model.registerObserver(observer);
                SecureLog.debug(TAG, "Registering content observer done");
            }
        }

    }
}
