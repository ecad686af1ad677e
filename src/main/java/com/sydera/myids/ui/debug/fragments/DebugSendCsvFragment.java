/*
 * Exports the current account's contacts to a CSV file and hands it to an email share chooser,
 * from a debug screen. A click on the button starts a worker thread that runs loadContacts,
 * writeCsv and sendCsvEmail in that order, and each step continues only if the one before it
 * succeeded. Each step posts ImportStatus events on the default EventBus, and onResponse receives
 * them on the main thread to update the status text, progress bar and button. The worker reads
 * email, contactStore and csvUri, which the main thread also uses. storeLock guards runningExports
 * and destroyed so that the store is closed exactly once, by whichever of destroy and the last
 * export comes last.
 */
package com.sydera.myids.ui.debug.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.logging.LogcatLogger;

import app.log.SecureLog;
import app.contacts.provider.PhoneType;
import app.contacts.events.ImportStatus;
import app.contact.GenericContact;
import app.contact.RecordWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DebugSendCsvFragment extends MAMFragment {
    private static final String TAG = "DebugSendCsvFragment";
    /**
     * Name of the file written by writeCsv. Each export reuses and overwrites the same file.
     */
    private static final String CSV_FILE_NAME = "AcmeContacts.csv";
    private static final String CSV_EXTENSION = ".csv";

    private TextView statusText;
    private ProgressBar progressBar;
    private Button exportButton;
    private EditText emailInput;
    private String email;
    /**
     * Cursor-like store: moveToFirst and moveToNext position it, and the getters read the current
     * contact. Its position is shared by every export this fragment starts.
     */
    private GenericContact contactStore ;
    /**
     * Set by writeCsv before the file is written, then read by sendCsvEmail as the attachment, so
     * writeCsv must run first.
     */
    private Uri csvUri;
    private final Object storeLock = new Object();
    /**
     * Exports started but not yet ended. startExport increments it on the main thread before the
     * worker starts, and exportEnded decrements it. It is only touched under storeLock.
     */
    private int runningExports;
    /**
     * Set under storeLock by onMAMDestroy. If exports are still running, the last one to end
     * closes the store instead.
     */
    private boolean destroyed;

    public DebugSendCsvFragment() {
        // The store is taken when the fragment is constructed and released in onMAMDestroy, or when
        // a running export ends after that, so a
        // fragment instance works on one store for its whole life.
        contactStore = GenericContact.ofCurrentAccount();
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result straight to the superclass. This fragment reacts to no activity
        // results itself.
        super.onMAMActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Registered here and unregistered in onMAMDestroy. Status events posted in between reach
        // onResponse.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_debug_send_csv, container, false);
        // The cast requires the host to be an AppCompatActivity. The action bar is hidden while
        // this screen is shown.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.hide();


        statusText = view.findViewById(R.id.csv_text);
        // The status text and progress bar start hidden. The Starting event shows the text, and
        // the CreateCsv event shows the bar.
        statusText.setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.csv_progress);
        progressBar.setVisibility(View.GONE);

        exportButton = view.findViewById(R.id.csv_button);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // email is filled only by the TextWatcher below, so a field the user never typed
                // in leaves it null, and the export is refused.
                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(getActivity(), "You must set the email address.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The address is locked once an export starts, because the worker reads email
                // later, in sendCsvEmail.
                emailInput.setEnabled(false);
                startExport();
            }
        });

        // emailInput is assigned after the click listener is set. That works because the listener
        // can only fire after this view has been returned and shown.
        emailInput = view.findViewById(R.id.csv_email);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the field into email on every edit, so the worker reads a plain String
                // instead of the view.
                email = editable.toString();
            }
        });


        return view;
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        EventBus.getDefault().unregister(this);
        // Closing under storeLock keeps this check and exportEnded from both closing the store, or
        // from both skipping it. The store is closed here only when no export is running.
        synchronized (storeLock) {
            destroyed = true;
            if (runningExports == 0 && contactStore != null) {
                contactStore.close();
            }
        }
    }

    @Override
    public void onMAMViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onMAMViewCreated(view, savedInstanceState);

        // The text is set here but stays invisible until a Starting event makes the view visible.
        statusText.setText("Starting CSV export...");
    }

    public static DebugSendCsvFragment newInstance() {
        DebugSendCsvFragment fragment = new DebugSendCsvFragment();
        return fragment;
    }

    /**
     * EventBus delivers these events on the main thread even though the worker posts them, so the
     * views can be updated directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponse(ImportStatus status) {
        switch (status.getStep()) {
            case Starting:
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Starting CSV Export ...");
                // The button is hidden for the whole export. Only LoadContactError brings it back.
                // No other step, including Finished, shows it again.
                exportButton.setVisibility(View.GONE);
                break;
            case LoadContacts:
                statusText.setText("Reading contacts ...");
                break;
            case ContactsLoaded:
                statusText.setText("Contacts loaded.");
                break;
            case CreateCsv:
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText("Creating CSV ...");
                progressBar.setProgress(0);
                break;
            case Progress:
                // Progress events carry a percentage, 0 to 100, computed in writeCsv.
                progressBar.setProgress(status.getProgress());
                break;
            case CsvCreated:
                statusText.setText("CSV created.");
                break;
            case SendCsv:
                statusText.setText("Sending CSV ...");
                break;
            case Finished:
                statusText.setText("CSV Export Completed.");
                progressBar.setVisibility(View.GONE);
                break;
            case LoadContactError:
                progressBar.setVisibility(View.GONE);
                // After a load failure, the button returns so the user can start another export.
                exportButton.setVisibility(View.VISIBLE);
                statusText.setText("Error loading contacts.");
                break;
            case ShowMessage:
                // ShowMessage text comes from writeCsv, one message per contact written.
                statusText.setText(status.getMessage());
                break;
        }
    }

    /**
     * Runs the whole export on a new thread, off the main thread. The worker only communicates
     * with the UI through EventBus events.
     */
    private void startExport() {
        Runnable runnable = new Runnable() {
            public void run() {
                EventBus.getDefault().post(new ImportStatus(ImportStatus.ImportStep.Starting));

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException interruptedException) {
                    // Restores the interrupt flag and goes on with the export. An interrupt only
                    // shortens the pause.
                    Thread.currentThread().interrupt();
                    SecureLog.error(TAG, "Exception :" + interruptedException.getMessage());
                }

                // Each step gates the next: no CSV is written without loaded contacts, and no
                // email is sent unless writeCsv returns true. An IOException from writeCsv (for
                // example from closing the writer) skips the email.
                if (loadContacts()) {
                    try {
                        if (writeCsv()) {
                            sendCsvEmail();
                        }
                    } catch (IOException e) {
                        SecureLog.error(TAG, "Exception :" + e.getMessage());
                    }
                }
                // Runs on every path that reaches it after the steps above, so runningExports is
                // balanced against the increment in startExport.
                exportEnded();

            }
        };

        // Counted before the thread starts, so that an onMAMDestroy arriving before the worker
        // runs still sees an export in progress and leaves the store open.
        synchronized (storeLock) {
            runningExports++;
        }
        (new Thread(runnable)).start();
    }

    /**
     * The result comes from contactStore.moveToFirst(), which loads the contacts. ContactsLoaded is posted only on success, so
     * after a failure the LoadContactError text stays.
     */
    private boolean loadContacts() {
        boolean ret = false;

        try {
            Thread.sleep(1000);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            SecureLog.error(TAG, "Exception :" + interruptedException.getMessage());
        }
        EventBus.getDefault().post(new ImportStatus(ImportStatus.ImportStep.LoadContacts));

        ret = contactStore.moveToFirst();
        if (!ret) {
            EventBus.getDefault().post(new ImportStatus(ImportStatus.ImportStep.LoadContactError));
        } else {
            EventBus.getDefault().post(new ImportStatus(ImportStatus.ImportStep.ContactsLoaded));
        }

        return ret;
    }

    /**
     * Writes the header and one row per contact to a file in the app's files directory, starting
     * at the contact loadContacts positioned on and advancing with moveToNext. Along the way it
     * posts CreateCsv, a ShowMessage per contact, Progress changes and finally CsvCreated.
     */
    private boolean writeCsv() throws IOException {
        boolean ret = true;

        try {
            Thread.sleep(2000);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            SecureLog.error(TAG, "Exception :" + interruptedException.getMessage());
        }

        EventBus.getDefault().post(new ImportStatus(ImportStatus.ImportStep.CreateCsv));

        // count is the divisor for the progress percentage and is read once, before the loop.
        int count = contactStore.count();

        Context context = MyIDsApplication.getContext();

        File dir = new File(context.getFilesDir().getAbsolutePath(), LogcatLogger.DIRECTORY_NAME);
        try {
            // mkdirs returns false when the directory already exists. That result is only logged,
            // and writing goes on.
            Log.i(TAG, String.valueOf(dir.mkdirs()));

        }catch (Exception e){
            SecureLog.error(TAG, "Exception :" + e.getMessage());
        }

        File csvfile = new File(dir.getAbsolutePath(), CSV_FILE_NAME);

        // The content URI is built from the package name plus a fixed suffix. The FileProvider
        // authority has to match it, and the file path has to be covered by that provider's
        // configuration.
        csvUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", csvfile);

        try {
            // createNewFile returns false if the file is already there. The FileWriter below opens
            // it without append mode, so an earlier export's content is replaced.
            Log.i(TAG, String.valueOf(csvfile.createNewFile()));
        } catch (IOException e1) {
            SecureLog.error(TAG, "Exception :" + e1.getMessage());

        }

        // If the file cannot be written, the rows are skipped, but CsvCreated is still posted and
        // true is returned.
        if (csvfile.canWrite()) {
            BufferedWriter out = null;
            try {
                out = new BufferedWriter(new FileWriter(csvfile.getAbsolutePath()));
                // Fixed header whose column order the row builder below must follow exactly.
                // Adding or moving a column means changing both.
                String defaultHeaderLine = "Title,First Name,Middle Name,Last Name,Suffix,Company,Department,Job Title,Business Street,Business Street 2,Business Street 3,Business City,Business State,Business Postal Code,Business Country/Region,Home Street,Home Street 2,Home Street 3,Home City,Home State,Home Postal Code,Home Country/Region,Other Street,Other Street 2,Other Street 3,Other City,Other State,Other Postal Code,Other Country/Region,Assistant's Phone,Business Fax,Business Phone,Business Phone 2,Callback,Car Phone,Company Main Phone,Home Fax,Home Phone,Home Phone 2,ISDN,Mobile Phone,Other Fax,Other Phone,Pager,Primary Phone,Radio Phone,TTY/TDD Phone,Telex,Account,Anniversary,Assistant's Name,Billing Information,Birthday,Business Address PO Box,Categories,Children,Directory Server,E-mail Address,E-mail Type,E-mail Display Name,E-mail 2 Address,E-mail 2 Type,E-mail 2 Display Name,E-mail 3 Address,E-mail 3 Type,E-mail 3 Display Name,Gender,Government ID Number,Hobby,Home Address PO Box,Initials,Internet Free Busy,Keywords,Language,Location,Manager's Name,Mileage,Notes,Office Location,Organizational ID Number,Other Address PO Box,Priority,Private,Profession,Referred By,Sensitivity,Spouse,User 1,User 2,User 3,User 4,Web Page\n";

                out.write(defaultHeaderLine);

                int totalReadContacts = 0;
                int lastProgress = 0;

                // One CSV line per contact; the store is positioned on the first contact after loading.
                do {
                    // All fields are declared inside the loop, so each contact starts with empty
                    // values and nothing carries over from the previous row.
                    String businessStreet = "", businessCity = "", businessState = "", businessPostalCode = "", businessCountry = "";
                    String homeStreet = "", homeCity = "", homeState = "", homePostalCode = "", homeCountry = "";
                    String otherStreet = "", otherCity = "", otherState = "", otherPostalCode = "", otherCountry = "";
                    String emailAddress = "", emailType = "", emailDisplayName = "";
                    String email2Address = "", email2Type = "", email2DisplayName = "";
                    String email3Address = "", email3Type = "", email3DisplayName = "";

                    String
                            homePhone = "", homePhone2 = "", primaryPhone = "", businessPhone = "", businessPhone2 = "",
                            otherPhone = "", assistantPhone = "", mobilePhone = "",

                    businessFax = "", homeFax = "", otherFax = "",

                    radioPhone = "",

                    pager = "";

                    String firstName = TextUtils.isEmpty(contactStore.getFirstName()) ? "" : contactStore.getFirstName();
                    String secondName = TextUtils.isEmpty(contactStore.getMiddleName()) ? "" : contactStore.getMiddleName();
                    String lastName = TextUtils.isEmpty(contactStore.getLastName()) ? "" : contactStore.getLastName();
                    Collection<RecordWrapper> dto = contactStore.getAllAddressData();

                    // Address records are sorted by their type string: "0" goes to the business
                    // columns, "1" to home, "2" to other. Any other or null type is ignored. If
                    // two records share a type, the later one overwrites the earlier one.
                    for (Iterator itr = dto.iterator(); itr.hasNext(); ) {
                        RecordWrapper j = (RecordWrapper)itr.next();
                        boolean work = false;
                        boolean home = false;
                        boolean other = false;

                        if(j.getType() != null ) {

                            switch (j.getType()) {
                                case "0":
                                    work = true;
                                    break;
                                case "1":
                                    home = true;
                                    break;
                                case "2":
                                    other = true;
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (work) {
                            // Only data4 fills the street column, so Street 2 and Street 3 stay
                            // empty in the row.
                            businessStreet = (TextUtils.isEmpty(j.getData4()) ? "" : j.getData4());
                            businessCity = (TextUtils.isEmpty(j.getData7()) ? "" : j.getData7());
                            businessState = (TextUtils.isEmpty(j.getRegion()) ? "" : j.getRegion());
                            businessPostalCode = (TextUtils.isEmpty(j.getData9()) ? "" : j.getData9());
                            businessCountry = (TextUtils.isEmpty(j.getData10()) ? "" : j.getData10());

                        } else if (home) {
                            homeStreet = (TextUtils.isEmpty(j.getData4()) ? "" : j.getData4());
                            homeCity = (TextUtils.isEmpty(j.getData7()) ? "" : j.getData7());
                            homeState = (TextUtils.isEmpty(j.getRegion()) ? "" : j.getRegion());
                            homePostalCode = (TextUtils.isEmpty(j.getData9()) ? "" : j.getData9());
                            homeCountry = (TextUtils.isEmpty(j.getData10()) ? "" : j.getData10());

                        } else if (other) {
                            otherStreet = (TextUtils.isEmpty(j.getData4()) ? "" : j.getData4());
                            otherCity = (TextUtils.isEmpty(j.getData7()) ? "" : j.getData7());
                            otherState = (TextUtils.isEmpty(j.getRegion()) ? "" : j.getRegion());
                            otherPostalCode = (TextUtils.isEmpty(j.getData9()) ? "" : j.getData9());
                            otherCountry = (TextUtils.isEmpty(j.getData10()) ? "" : j.getData10());
                        }
                    }

                    Collection<RecordWrapper> emailData = contactStore.getAllEmailData();
                    // Email records fill the three email slots by type: "0" goes to the first
                    // slot, "1" to the second, "2" to the third. The type string itself is also
                    // written as the E-mail Type value. Here too, a later record of the same type
                    // wins.
                    for (Iterator itr = emailData.iterator(); itr.hasNext(); ) {
                        RecordWrapper k = (RecordWrapper) itr.next();
                        if (k.getEmailType() != null) {
                        switch (k.getEmailType()) {
                            case "0":
                                emailAddress = k.getEmailAddress();
                                emailType = k.getEmailType();
                                emailDisplayName = k.getData1();
                                break;
                            case "1":
                                email2Address = k.getEmailAddress();
                                email2Type = k.getEmailType();
                                email2DisplayName = k.getData1();

                                break;
                            case "2":
                                email3Address = k.getEmailAddress();
                                email3Type = k.getEmailType();
                                email3DisplayName = k.getData1();

                                break;

                            default:
                                break;
                        }
                    }
                    }

                    Collection<RecordWrapper> phoneData = contactStore.getAllPhoneData();
                    for (Iterator itr = phoneData.iterator(); itr.hasNext(); ) {
                        RecordWrapper k = (RecordWrapper) itr.next();

                        String temp = k.getPhoneType();
                        if (!TextUtils.isEmpty(temp)) {
                            // Integer.valueOf throws NumberFormatException, a subclass of
                            // IllegalArgumentException, for a non-numeric type. The catch below
                            // takes it, which stops writing at that contact. If fromValue finds no
                            // match, pt is null and the record is skipped.
                            PhoneType pt = PhoneType.fromValue(Integer.valueOf(temp));

                            if (pt != null) {
                                switch (pt) {
                                    // Every matched phone type fills one column, and a later
                                    // number of the same type replaces the earlier one.
                                    case BusinessPhone:
                                        businessPhone = k.getPhoneNumber();
                                        break;
                                    case BusinessPhone2:
                                        businessPhone2 = k.getPhoneNumber();
                                        break;

                                    case HomePhone:

                                        homePhone = k.getPhoneNumber();
                                        break;
                                    case HomePhone2:
                                        homePhone2 = k.getPhoneNumber();

                                        break;
                                    case OtherPhone:
                                        otherPhone = k.getPhoneNumber();
                                        break;
                                    case BusinessFax:
                                        businessFax = k.getPhoneNumber();

                                        break;
                                    case HomeFax:
                                        homeFax = k.getPhoneNumber();

                                        break;
                                    case OtherFax:
                                        otherFax = k.getPhoneNumber();
                                        break;
                                    case Pager:
                                        pager = k.getPhoneNumber();
                                        break;
                                    case Assistant:
                                        assistantPhone = k.getPhoneNumber();
                                        break;
                                    case RadioPhone:
                                        radioPhone = k.getPhoneNumber();
                                        break;
                                    case Mobile:
                                        mobilePhone = k.getPhoneNumber();
                                        break;
                                    case Primary:
                                        primaryPhone = k.getPhoneNumber();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }


                    // Columns follow defaultHeaderLine; unused columns stay empty.
                    final StringBuffer contactData = new StringBuffer()
                            .append(",")
                            .append(csvField(firstName) + ",").append(csvField(secondName) + ",").append(csvField(lastName) + ",")
                            .append(",").append(",")
                            .append(",").append(",")

                            .append(csvField(businessStreet) + ",").append(",").append(",")
                            .append(csvField(businessCity) + ",").append(csvField(businessState) + ",")
                            .append(csvField(businessPostalCode) + ",").append(csvField(businessCountry) + ",")

                            .append(csvField(homeStreet) + ",").append(",").append(",")
                            .append(csvField(homeCity) + ",").append(csvField(homeState) + ",").append(csvField(homePostalCode) + ",")
                            .append(csvField(homeCountry) + ",")

                            .append(csvField(otherStreet) + ",").append(",").append(",")
                            .append(csvField(otherCity) + ",").append(csvField(otherState) + ",")
                            .append(csvField(otherPostalCode) + ",")
                            .append(csvField(otherCountry) + ",")

                            .append(csvField(assistantPhone) + ",").append(csvField(businessFax) + ",")
                            .append(csvField(businessPhone) + ",").append(csvField(businessPhone2) + ",")
                            .append(",").append(",").append(",")
                            .append(csvField(homeFax) + ",").append(csvField(homePhone) + ",").append(csvField(homePhone2) + ",")
                            .append(",")

                            .append(csvField(mobilePhone) + ",").append(csvField(otherFax) + ",")
                            .append(csvField(otherPhone) + ",").append(csvField(pager) + ",")
                            .append(csvField(primaryPhone) + ",").append(csvField(radioPhone) + ",")
                            .append(",").append(",").append(",")
                            .append(",").append(",").append(",")
                            .append(",").append(",").append(",")
                            .append(",").append(",")

                            .append(csvField(emailAddress) + ",").append(csvField(emailType) + ",")
                            .append(csvField(emailDisplayName) + ",").append(csvField(email2Address) + ",")
                            .append(csvField(email2Type) + ",").append(csvField(email2DisplayName) + ",")
                            .append(csvField(email3Address) + ",").append(csvField(email3Type) + ",")
                            .append(csvField(email3DisplayName) + ",").append(",,,,,,,,")
                            .append(",,,,,,,")
                            .append(",,,,,,,,,,\n");
                    // Each row is written with its own trailing newline. The leading comma leaves
                    // the Title column empty.
                    out.write(contactData.toString());


                    // Posts one status message per contact, built from the contact's nickname
                    // followed by " added.".
                    EventBus.getDefault().post(new ImportStatus(ImportStatus.ImportStep.ShowMessage, contactStore.getNickname() + " added."));

                    // The percentage is computed before the increment, so it reflects contacts
                    // already written. With count 4, the four passes give 0, 25, 50 and 75. The
                    // first 0 equals lastProgress and is not posted. If count is 0, 0.0/0 is NaN,
                    // and the cast turns that into 0.
                    int progress = (int) ((double) totalReadContacts / count * 100.0);
                    totalReadContacts++;
                    // Only changes are posted, which caps the events at about 100 however many
                    // contacts there are.
                    if (lastProgress != progress) {
                        EventBus.getDefault().post(new ImportStatus(ImportStatus.ImportStep.Progress, progress));
                        lastProgress = progress;
                    }
                } while (contactStore.moveToNext());
            } catch (FileNotFoundException e) {
                // The write errors caught here are only logged, so the method still posts
                // CsvCreated and returns true with a partly written file.
                SecureLog.error(TAG, "Exception :" + e.getMessage());
            } catch (IOException e) {
                SecureLog.error(TAG, "Exception :" + e.getMessage());

            } catch (IllegalArgumentException ill) {
                SecureLog.error(TAG, "Exception :" + ill.getMessage());
            } finally {
                // The writer is closed on every path. An IOException from close propagates to
                // startExport, which logs it and skips the email.
                if (out != null) {
                    out.close();
                }
            }
        }

        EventBus.getDefault().post(new ImportStatus(ImportStatus.ImportStep.CsvCreated));

        return ret;
    }


    /**
     * Offers the CSV through the system chooser, with the typed address as recipient. It returns
     * false without posting Finished when the fragment has no activity, for example after it has
     * been detached.
     */
    private boolean sendCsvEmail() {
        EventBus.getDefault().post(new ImportStatus(ImportStatus.ImportStep.SendCsv));

        Intent emailIntent = new Intent(Intent.ACTION_SEND)
                .setType("vnd.android.cursor.dir/email")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{email})
                .putExtra(Intent.EXTRA_STREAM, csvUri)
                .putExtra(Intent.EXTRA_SUBJECT, "Acme Contact CSV File");

        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));

        EventBus.getDefault().post(new ImportStatus(ImportStatus.ImportStep.Finished));

        return true;
    }

    /**
     * Called once per startExport. If onMAMDestroy has already run and this was the last running
     * export, the store is closed here rather than there.
     */
    private void exportEnded() {
        synchronized (storeLock) {
            runningExports--;
            if (destroyed && runningExports == 0 && contactStore != null) {
                contactStore.close();
            }
        }
    }

    /**
     * Quotes a value when it contains a comma, a double quote, CR or LF, and doubles any inner
     * quotes. For example, Smith, Jr. becomes "Smith, Jr.", and say "hi" becomes "say ""hi""".
     * Null becomes empty, and any other value is returned unchanged.
     */
    private static String csvField(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

}
