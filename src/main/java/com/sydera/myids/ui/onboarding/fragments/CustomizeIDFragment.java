/*
 * Lets the user shape an identity during onboarding: its name, the number it uses, an icon profile
 * picked from a carousel and, where enabled, a session subtype. Every edit is written straight
 * into the object returned by OnboardingFragment.getSessionConfig, so the widgets and the next
 * screen work on one identity. When numbers are not selectable, view creation first builds a
 * default identity, appends it to the global identity list and makes it the session config.
 * Numbers come from setNumbers before the view exists and from the settings store on each resume.
 * Next or home replaces this screen with SetupIDFragment, but only while online.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.CarouselLayoutManager;
import com.sydera.myids.ui.util.CenterScrollListener;
import com.sydera.myids.ui.util.IconScreen;
import com.sydera.myids.ui.util.MoviusGenricEditText;
import com.sydera.myids.ui.util.PlanIcon;
import com.sydera.myids.ui.util.PlanIconUtil;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.ui.util.PlainIcon;
import com.sydera.myids.ui.util.ZoomPostLayoutTransformer;
import com.sydera.myids.util.OnboardingUtil;

import app.branding.BrandResources;
import app.branding.AuthSession;
import app.log.SecureLog;
import app.calllog.adapter.CarouselAdapter;
import app.contact.ContactAvatarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class CustomizeIDFragment extends OnboardingFragment {
    private static final String TAG = "CustomizeIDFragment";
    MoviusGenricEditText nameEdit;
    Spinner numberSpinner;
    private ArrayAdapter numberAdapter;
    MoviusGenricEditText existingNumberEdit;
    MoviusGenricEditText webPasswordEdit;
    Spinner subtypeSpinner;
    String[] defaultNumbers = { "" };

    /**
     * Set through setNumbers before the view is created. If it is null or empty it becomes a
     * one-item placeholder, and its first entry is then overwritten with the session title.
     */
    String[] numbers = null;
    /**
     * When false, onMAMCreateView creates and registers a default identity instead of editing the
     * existing session config.
     */
    private boolean numberSelectable = true;
    private int numberLimit;
    /**
     * One-based: the carousel's zero-based center position plus one.
     */
    private int currentIconIndex = 0;
    private CarouselLayoutManager carouselManager;
    private List<PlainIcon> iconItems;

    /**
     * Collects the profiles already used by existing identities, then walks PlanProfile in
     * declaration order, skipping NONE, and returns the first unused one. For example, if the
     * identities use the first two non-NONE values, the third is returned. FREE is returned when
     * the identity list is null or every value is already used.
     */
    private PlanProfile getFirstUnownedType() {
        List<ContactAvatarHelper> identities = MyIDsApplication.getIdentityList();
        if (identities != null) {
            HashSet<PlanProfile> ownedSet = new HashSet<PlanProfile>();
            for (ContactAvatarHelper helper : identities) {
                ownedSet.add(helper.getDataSource());
            }

            for (PlanProfile iconType : PlanProfile.values()) {
                if (PlanProfile.NONE == iconType) {
                    continue;
                }

                if (!ownedSet.contains(iconType)) {
                    return iconType;
                }
            }
        }
        return PlanProfile.FREE;
    }

    /**
     * Loads the phone numbers kept in the settings store.
     * 
     * @return the stored phone numbers
     */
    private String[] loadNumbers() {
        // Returns an empty array, never null, when the store has no numbers, so callers only need
        // to test the length.
        ArrayList<String> list = new ArrayList<String>();
        if (MyIDsApplication.getSettingsStore().getSlsNumbers() != null && MyIDsApplication.getSettingsStore().getSlsNumbers().size() > 0) {
            for (String number : MyIDsApplication.getSettingsStore().getSlsNumbers()) {
                list.add(number);
            }
        }

        String returnValue[] = list.toArray(new String[list.size()]);
        return returnValue;
    }

    private void setupCarousel(View view) {
        try {
            RecyclerView horizontalList = view.findViewById(R.id.list_horizontal);
            CarouselAdapter adapter = new CarouselAdapter();
            carouselManager = new CarouselLayoutManager(RecyclerView.HORIZONTAL, true);
            carouselManager.setPostLayoutTransformer(new ZoomPostLayoutTransformer());
            horizontalList.setLayoutManager(carouselManager);
            horizontalList.setHasFixedSize(true);
            horizontalList.setAdapter(adapter);

            horizontalList.addOnScrollListener(new CenterScrollListener());
            carouselManager.initialize();
            carouselManager.addOnItemSelectedListener(new CarouselLayoutManager.OnCarouselItemSelectedListener() {
                @Override
                public void onCenterItemChanged(int position) {
                    // A position of -1 means no item is centered, so nothing changes.
                    if (position != -1) {
                        SecureLog.infoRedacted(TAG, "adapter position: " + position + " current icon: " + currentIconIndex);
                        // Stored one-based and read back minus one, so the icon used is the one at
                        // the adapter position. For example, position 2 gives currentIconIndex 3
                        // and iconItems.get(2).
                        currentIconIndex = position + 1;
                        PlanIcon icon = iconItems.get(currentIconIndex - 1);
                        if (null != icon) {
                            PlanProfile type = icon.getProfile();
                            SecureLog.info(TAG, "Icon type changed to " + type.getName());
                            ContactAvatarHelper helper = OnboardingFragment.getSessionConfig();
                            if (helper != null) {
                                // The chosen icon's profile becomes the data source of the session
                                // identity.
                                helper.setDataSource(type);
                            }
                        }

                    }
                }
            });

        } catch (Exception exp) {

            SecureLog.error(TAG, "init exception : " + exp.getMessage());

        }
    }

    public boolean getNumberSelectable() {
        return numberSelectable;
    }

    /**
     * The field keeps the same reference, so Arrays.sort reorders the caller's array in place. A
     * null argument throws NullPointerException.
     */
    public void setNumbers(String[] numbers) {
        this.numbers = numbers;
        // Sort the numbers...
        Arrays.sort(this.numbers);
    }

    public void setNumberSelectable(boolean numberSelectable) {
        this.numberSelectable = numberSelectable;
    }

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_customize_id, menu);
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View customizeViewId = null;
        // The whole setup sits in one try block. On an exception it is logged, the remaining steps
        // are skipped, and the method returns whatever view was inflated so far, possibly null.
        try {
            setHasOptionsMenu(true);
            customizeViewId = inflater.inflate(R.layout.activity_customize_id, container, false);

            currentFragmentName = "CustomizeIDFragment";
            androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.customize_id);
            }
            OnboardingUtil.applyLocalizedText(this,null,"customizenumber");

            numberLimit = MyIDsApplication.getMainConfig().getInitialConfig().getMaxNumberOfIdentities();

            if (numbers == null || numbers.length == 0) {
                // The placeholder keeps the spinner non-empty and gives the first entry a slot,
                // which the session title overwrites further down.
                numbers = new String[] { getActivity().getString(R.string.onboarding_no_numbers_available) };
            }

            if (!numberSelectable) {
                // getFirstUnownedType runs before this helper is added, so the new identity takes
                // the first profile no existing identity uses. It starts with the default name,
                // the first number and the FREE session.
                ContactAvatarHelper helper = new ContactAvatarHelper(getActivity(), BrandResources.getText(BrandResources.TextType.DEFAULT_IDENTITY_NAME), numbers[0], AuthSession.FREE, getFirstUnownedType(), IconScreen.SETUP);
                ArrayList<ContactAvatarHelper> identities = MyIDsApplication.getIdentityList();
                if (identities == null) {
                    identities = new ArrayList<ContactAvatarHelper>();
                    identities.add(helper);
                    MyIDsApplication.setIdentityList(identities);
                } else {
                    identities.add(helper);
                }
                // From here on, every listener edits this new identity.
                OnboardingFragment.setSessionConfig(helper);
            }

            // Must be filled before setupCarousel, because the carousel listener indexes into
            // iconItems.
            iconItems = PlanIconUtil.getAllCustomizeIcons(getActivity().getApplicationContext());
            // When numbers are selectable, the session config must already be set by an earlier
            // screen; if it is null, the calls below throw and the outer try catches it.
            ContactAvatarHelper helper = OnboardingFragment.getSessionConfig();

            helper.getDrawable();

            setupCarousel(customizeViewId);
            nameEdit = customizeViewId.findViewById(R.id.idname);
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    ContactAvatarHelper helper = OnboardingFragment.getSessionConfig();
                    if (helper != null) {
                        helper.setAccountId(s.toString());
                    }
                }
            });

            numberSpinner = (Spinner) customizeViewId.findViewById(R.id.selectnumber);
            subtypeSpinner = (Spinner) customizeViewId.findViewById(R.id.subtype);

            ArrayAdapter<String> defaultAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_text, defaultNumbers);
            // The first spinner entry shows the identity's current title, replacing the
            // placeholder or the lowest sorted number.
            numbers[0] = helper.getTitle();
            numberAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_text, numbers);
            numberSpinner.setAdapter(numberAdapter);
            numberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The selected number becomes the title unless the existing-number field has
                    // text, which then overrides it. existingNumberEdit is assigned further down
                    // and is read only when this callback runs.
                    String payPlan = numberSpinner.getItemAtPosition(i).toString();
                    ContactAvatarHelper helper = OnboardingFragment.getSessionConfig();
                    if (helper != null) {
                        helper.setTitle(payPlan);

                        if (!TextUtils.isEmpty(existingNumberEdit.getText().toString())) {
                            SecureLog.debug(TAG, "inside spinner - existing number : " + existingNumberEdit.getText().toString());
                            helper.setTitle(existingNumberEdit.getText().toString());
                        }

                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            int index = 0;

            int selectedIndex = 0;
            List<AuthSession> types = AuthSession.getAll();
            List<String> typeDescriptions = AuthSession.getDescriptions();
            // The index found in getAll is used as a position in the descriptions adapter, so both
            // lists must share one order. If the session matches none, the first entry stays
            // selected.
            for (AuthSession current : types) {
                if (helper.getSession() == current) {
                    selectedIndex = index;
                }
                index++;
            }

            ArrayAdapter<String> subtypeAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_text, typeDescriptions);
            subtypeSpinner.setAdapter(subtypeAdapter);
            subtypeSpinner.setSelection(selectedIndex);

            subtypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    String selected = subtypeSpinner.getItemAtPosition(i).toString();
                    // Maps the description back to its AuthSession; an unknown description leaves
                    // the session unchanged.
                    AuthSession tracker = AuthSession.fromDescription(selected);
                    if (tracker != null) {
                        ContactAvatarHelper helper = OnboardingFragment.getSessionConfig();
                        if (helper != null) {
                            helper.setSession(tracker);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            existingNumberEdit = customizeViewId.findViewById(R.id.idExistingNumber);
            existingNumberEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    ContactAvatarHelper helper = OnboardingFragment.getSessionConfig();
                    // Only non-empty text sets the title. Clearing the field keeps the last typed
                    // number and does not restore the spinner's choice.
                    if (helper != null && !TextUtils.isEmpty(s.toString())) {
                        SecureLog.debug(TAG, "existing number : " + s.toString());
                        helper.setTitle(s.toString());
                    }
                }
            });

            webPasswordEdit = customizeViewId.findViewById(R.id.idWebPassword);
            webPasswordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    ContactAvatarHelper helper = OnboardingFragment.getSessionConfig();
                    if (helper != null) {
                        SecureLog.debug(TAG, "webpassword changed");
                        // Each change updates both the identity tag and the stored password.
                        helper.setTag(s.toString());
                        // once we have it store that in settings store
                        MyIDsApplication.getSettingsStore().setPassword(s.toString());
                    }
                }
            });
            // The watcher is already attached, so this also fires afterTextChanged and writes the
            // same account id back.
            nameEdit.setText(helper.getAccountId());
            // Hiding the subtype controls leaves the session chosen so far unchanged.
            if (!MyIDsApplication.getMainConfig().getInitialConfig().isSubtypeEnabled()) {
                TextView prompt = (TextView) customizeViewId.findViewById(R.id.subtypeprompt);
                prompt.setVisibility(View.GONE);
                subtypeSpinner.setVisibility(View.GONE);
            }

        } catch (Exception exp) {
            SecureLog.error(TAG, "oncreateView Exception : " + exp.getMessage());
        }

        return customizeViewId;
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // On each resume, any stored numbers replace the current list in sorted order. The new
        // adapter shows them exactly as stored, without the title that view creation put in the
        // first entry.
        String[] loaded = loadNumbers();
        if (loaded.length > 0) {
            setNumbers(loaded);
            numberAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_text, numbers);
            numberSpinner.setAdapter(numberAdapter);
        }
    }

    @Override
    public void onMAMViewCreated(View view, Bundle savedInstanceState) {
        super.onMAMViewCreated(view, savedInstanceState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // When offline, any item only shows a toast and the screen stays; every path returns true.
        boolean online = ConnectivityReceiver.isConnected(getActivity());
        if (!online) {
            Toast.makeText(getActivity(), R.string.network_offline, Toast.LENGTH_SHORT).show();
        } else {
            FragmentTransaction ft;
            SetupIDFragment selectIdentityTypeFragment;
            // Next and home both go to SetupIDFragment; any other item is consumed without
            // navigation.
            if (itemId == R.id.menu_next) {
                SecureLog.debug(TAG, " NEXT Done button is pressed");
                selectIdentityTypeFragment = new SetupIDFragment();
            } else if (itemId == android.R.id.home) {
                selectIdentityTypeFragment = new SetupIDFragment();
            } else {
                return true;
            }
            ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_place, selectIdentityTypeFragment, SetupIDFragment.class.getSimpleName());
            ft.commit();
        }
        return true;
    }
}
