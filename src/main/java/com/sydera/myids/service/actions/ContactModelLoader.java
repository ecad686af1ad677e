/*
 * Rebuilds the contact container that ModelLoadTask holds in model, then hands the new one to the
 * listener. Each of the four public methods follows the same steps. It stores the query, closes
 * the current container, and builds a fresh one of the same kind: ExchangeContact, NativeContacts,
 * or ContactRecord for any other non-null container. It then runs a query specific to that kind
 * and method, swaps the result into model, passes it to listener.onContactSelected and registers
 * observer on it. The concrete type of model therefore selects the branch, so model must already
 * hold a container before any load call.
 */
package com.sydera.myids.service.actions;

import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;

import app.contact.ContactRecord;
import app.contact.ExchangeContact;
import app.contact.NativeContacts;
import app.log.SecureLog;
import app.ui.callbacks.CursorCallback;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.util.ContentContainer;

public class ContactModelLoader extends ModelLoadTask {
    private static final String logTag = "ContactModelLoader";
    /**
     * Forwarded unchanged to every query call below; the three-argument constructor leaves it
     * false.
     */
    private boolean rawMode = false;
    /**
     * Recorded from each load call only; the query calls receive the filterType parameter
     * directly, not this field.
     */
    private int filterType;

    public ContactModelLoader(ContentContainer model, CursorCallback listener, ContentObserver o)
    {
        super(model, listener, o);
        this.rawMode = false;
    }
    /**
     * Use this constructor to set rawMode; it stays fixed for the life of the loader.
     */
    public ContactModelLoader(ContentContainer model, CursorCallback listener, ContentObserver o, boolean rawMode)
    {
        super(model, listener, o);
        this.rawMode = rawMode;
    }

    /**
     * change the search query for this loader
     */

    public void loadContacts(String search, String[] selectionArgs, String sortOrder, int filterType, boolean nativeNumbersOnly)
    {
        // search and selectionArgs are not declared in this class, so they are the inherited
        // ModelLoadTask fields; each call overwrites them from its parameters.
        this.search = search;
        this.selectionArgs = selectionArgs;
        this.filterType = filterType;

        Object lock = new Object();

        // make sure we are closed.
        synchronized (lock)
        {
            // The old container is closed before the new one is built. The instanceof checks below
            // still read the closed object's type, and that type decides which kind of container
            // gets rebuilt.
            if (model != null)
            {
                model.close();
            }
        }


        // fetch the new contact data into the loader
        Boolean loadResult = false;
        // Stays null when model is null, so no container is swapped in and the listener is not
        // called.
        ContentContainer newModel = null;

        // Only a label for the debug log below.
        String cursor = "";

        try {
            if (model instanceof ExchangeContact) {
                cursor = "Exchange";
                ExchangeContact newExchangeModel = new ExchangeContact();
                newModel = newExchangeModel;
                newExchangeModel.setCloseWhenEmpty(false);
                loadResult = newExchangeModel.queryGroup(this.search, this.selectionArgs, sortOrder, filterType, nativeNumbersOnly, rawMode);
            } else if (model instanceof NativeContacts){
                // Exclude the current identity's display name
                cursor = "Native";
                NativeContacts nativeContacts = new NativeContacts();
                newModel = nativeContacts;
                nativeContacts.setCloseWhenEmpty(false);
                // The native query gains an exclusion on display_name, whose placeholder is bound
                // to the current identity's caller name. For example, search "starred = ?" with
                // args ["1"] becomes "starred = ? AND display_name != ?". A null or empty search
                // becomes just "display_name != ?". No clause builds up across calls, because
                // every call first resets this.search from its parameter.
                if(TextUtils.isEmpty(this.search)){
                    this.search = "display_name != ?";
                } else {
                    this.search = this.search  + " AND display_name != ?";
                }

                final String commonName = CallUtil.getCallerDisplayName(MyIDsApplication.getContext(), MyIDsApplication.getCurrentIdentity());

                // The one-slot default covers null or empty selectionArgs. Otherwise the array is
                // grown by one and the existing args are copied into it in order.
                String[] modifiedCalls = new String[1];

                if(this.selectionArgs != null && this.selectionArgs.length > 0){
                    modifiedCalls = new String[this.selectionArgs.length + 1];
                    for(int i = 0; i < this.selectionArgs.length; i++){
                        modifiedCalls[i] = this.selectionArgs[i];
                    }
                }

                // The last slot always receives the caller name, so the argument count matches the
                // placeholders. For example, two incoming args give an array of three, and the
                // name goes at index 2.
                modifiedCalls[modifiedCalls.length - 1] = commonName;
                // Written back so the stored args match the rewritten this.search.
                this.selectionArgs = modifiedCalls;

                loadResult = nativeContacts.queryPending(this.search, modifiedCalls, sortOrder, filterType, rawMode);
            } else if (model != null) {
                cursor = "Local";
                ContactRecord contacts = new ContactRecord();
                newModel = contacts;
                contacts.setCloseWhenEmpty(false);
                // Fallback for any non-null container that is neither Exchange nor native.
                loadResult = contacts.queryPending(this.search, this.selectionArgs, sortOrder, filterType, rawMode);
            }
        } catch (Exception e)
        {
            // Exceptions are logged. A container whose query threw is closed and dropped, so it
            // is not swapped in or passed to the listener.
            SecureLog.error(logTag, "ContactModelLoader load exception : " + e.getMessage());
            if (newModel != null)
            {
                newModel.close();
                newModel = null;
            }
        }

        // Reports a count of 0 when no new container was built or its query threw.
        SecureLog.debug(logTag, "load result: "+loadResult+" count "+(newModel != null ? newModel.count() : 0));
        SecureLog.debug(logTag, "contact type: "+cursor);

        // Swap in the new model
        if (newModel != null)
        {
            synchronized (lock)
            {
                // The field is replaced before the listener runs, so the listener receives the
                // same object model now holds.
                model = newModel;

                if (listener != null)
                {
                    listener.onContactSelected(newModel);
                }
            }
        }

        // Runs after the swap, so the observer attaches to the new container whenever one was
        // built.
        if (model != null && observer != null)
            model.registerObserver(observer);
    }

    /**
     * Same flow as loadContacts. Here the Exchange and local kinds call updateContact and
     * updateMembership with creationDate. The native kind ignores creationDate and
     * nativeNumbersOnly and adds no display_name exclusion.
     */
    public void load(String search, String[] selectionArgs, String sortOrder, int filterType, boolean nativeNumbersOnly, long creationDate)
    {
        this.search = search;
        this.selectionArgs = selectionArgs;
        this.filterType = filterType;

        Object lock = new Object();

        // make sure we are closed.
        synchronized (lock)
        {
            if (model != null)
            {
                model.close();
            }
        }

        Boolean loadResult = false;
        ContentContainer newModel = null;
        String cursor = "";

        try {
            if (model instanceof ExchangeContact) {
                cursor = "Exchange";
                ExchangeContact newExchangeModel = new ExchangeContact();
                newModel = newExchangeModel;
                newExchangeModel.setCloseWhenEmpty(false);
                loadResult = newExchangeModel.updateContact(this.search, this.selectionArgs, sortOrder, filterType, nativeNumbersOnly, rawMode, creationDate);
            } else if (model instanceof NativeContacts){
                cursor = "Native";
                NativeContacts newAndroidModel = new NativeContacts();
                newModel = newAndroidModel;
                newAndroidModel.setCloseWhenEmpty(false);
                // search and selectionArgs are passed unchanged here, unlike in loadContacts.
                loadResult = newAndroidModel.queryPending(this.search, this.selectionArgs, sortOrder, filterType, rawMode);
            } else if (model != null) {
                cursor = "Local";
                ContactRecord contacts = new ContactRecord();
                newModel = contacts;
                contacts.setCloseWhenEmpty(false);
                // creationDate reaches only the Exchange and local queries in this method.
                loadResult = contacts.updateMembership(this.search, this.selectionArgs, sortOrder, filterType, rawMode, creationDate);
            }
        } catch (Exception e)
        {
            SecureLog.error(logTag, "ContactModelLoader load3 exception : " + e.getMessage());
            if (newModel != null)
            {
                newModel.close();
                newModel = null;
            }
        }

        SecureLog.debug(logTag, "load result: "+loadResult+" count "+(newModel != null ? newModel.count() : 0));
        SecureLog.debug(logTag, "contact type: "+cursor);

        // Swap in the new model
        if (newModel != null)
        {
            synchronized (lock)
            {
                model = newModel;

                if (listener != null)
                {
                    listener.onContactSelected(newModel);
                }
            }
        }

        if (model != null && observer != null)
            model.registerObserver(observer);
    }

    /**
     * Uri-scoped variant that also carries creationDate. Exchange calls insertContact, native
     * calls queryWithUri, and local calls syncContact, each with the uri.
     */
    public void loadUri(String search, String[] selectionArgs, String sortOrder, int filterType, boolean nativeNumbersOnly, long creationDate, Uri uri)
    {
        this.search = search;
        this.selectionArgs = selectionArgs;
        this.filterType = filterType;

        Object lock = new Object();

        // make sure we are closed.
        synchronized (lock)
        {
            if (model != null)
            {
                model.close();
            }
        }

        Boolean loadResult = false;
        ContentContainer newModel = null;
        String cursor = "";

        try {
            if (model instanceof ExchangeContact) {
                cursor = "Exchange";
                ExchangeContact newExchangeModel = new ExchangeContact();
                newModel = newExchangeModel;
                newExchangeModel.setCloseWhenEmpty(false);
                loadResult = newExchangeModel.insertContact(this.search, this.selectionArgs, sortOrder, filterType, nativeNumbersOnly, rawMode, creationDate, uri);
            } else if (model instanceof NativeContacts){
                cursor = "Native";
                NativeContacts newAndroidModel = new NativeContacts();
                newModel = newAndroidModel;
                newAndroidModel.setCloseWhenEmpty(false);
                // The native query takes the uri but not creationDate or nativeNumbersOnly.
                loadResult = newAndroidModel.queryWithUri(this.search, this.selectionArgs, sortOrder, filterType, rawMode, uri);
            } else if (model != null) {
                cursor = "Local";
                ContactRecord contacts = new ContactRecord();
                newModel = contacts;
                contacts.setCloseWhenEmpty(false);
                // Uses the rawMode field directly, which has the same value the other branches
                // pass.
                loadResult = contacts.syncContact(this.search, this.selectionArgs, sortOrder, filterType, this.rawMode, creationDate, uri);
            }
        } catch (Exception e)
        {
            SecureLog.error(logTag, "ContactModelLoader load4 exception : " + e.getMessage());
            if (newModel != null)
            {
                newModel.close();
                newModel = null;
            }
        }

        SecureLog.debug(logTag, "load result: "+loadResult+" count "+(newModel != null ? newModel.count() : 0));
        SecureLog.debug(logTag, "contact type: "+cursor);

        // Swap in the new model
        if (newModel != null)
        {
            synchronized (lock)
            {
                model = newModel;

                if (listener != null)
                {
                    listener.onContactSelected(newModel);
                }
            }
        }

        if (model != null && observer != null)
            model.registerObserver(observer);
    }



    /**
     * Like loadUri but without creationDate. Exchange calls queryIdentity, local calls
     * queryContactsWithUri, and native uses the same queryWithUri call as loadUri.
     */
    public void loadContactsByUri(String search, String[] selectionArgs, String sortOrder, int filterType, boolean nativeNumbersOnly, Uri uri)
    {
        this.search = search;
        this.selectionArgs = selectionArgs;
        this.filterType = filterType;

        Object lock = new Object();

        // make sure we are closed.
        synchronized (lock)
        {

            // Called without a null check, so model must be non-null on entry or this throws
            // NullPointerException before the try block.
            model.close();
        }

        Boolean loadResult = false;
        ContentContainer newModel = null;
        String cursor = "";

        try {
            if (model instanceof ExchangeContact) {
                cursor = "Exchange";
                ExchangeContact newExchangeModel = new ExchangeContact();
                newModel = newExchangeModel;
                newExchangeModel.setCloseWhenEmpty(false);
                loadResult = newExchangeModel.queryIdentity(this.search, this.selectionArgs, sortOrder, filterType, nativeNumbersOnly, rawMode, uri);
            } else if (model instanceof NativeContacts){
                cursor = "Native";
                NativeContacts newAndroidModel = new NativeContacts();
                newModel = newAndroidModel;
                newAndroidModel.setCloseWhenEmpty(false);
                loadResult = newAndroidModel.queryWithUri(this.search, this.selectionArgs, sortOrder, filterType, rawMode, uri);
            } else if (model != null) {
                cursor = "Local";
                ContactRecord contacts = new ContactRecord();
                newModel = contacts;
                contacts.setCloseWhenEmpty(false);
                // Because of the close above, model is already known to be non-null here, so this
                // branch is taken for any container that is not Exchange or native.
                loadResult = contacts.queryContactsWithUri(this.search, this.selectionArgs, sortOrder, filterType, this.rawMode, uri);
            }
        } catch (Exception e)
        {
            SecureLog.error(logTag, "ContactModelLoader load2 exception : " + e.getMessage());
            if (newModel != null)
            {
                newModel.close();
                newModel = null;
            }
        }

        SecureLog.debug(logTag, "load result: "+loadResult+" count "+(newModel != null ? newModel.count() : 0));
        SecureLog.debug(logTag, "contact type: "+cursor);

        // Swap in the new model
        if (newModel != null)
        {
            synchronized (lock)
            {
                model = newModel;

                if (listener != null)
                {
                    listener.onContactSelected(newModel);
                }
            }
        }

        // Checks only observer, relying on the same non-null model precondition as the close at
        // the start.
        if (observer != null)
            model.registerObserver(observer);
    }
}
