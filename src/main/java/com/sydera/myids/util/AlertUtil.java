/*
 * Static helpers that create, track and close the app's dialogs, the E911 progress spinner and
 * toasts, and that also clear account data and check location and network state. Each dialog goes
 * into one of a few shared static slots: alertDialog, popupAlert, gdprAlert and progressDialog.
 * The show methods for alertDialog, popupAlert and gdprAlert return early while their slot's
 * dialog is showing, so only one dialog per slot is visible at a time. The privacy flow moves
 * between showPrivacyAlert and showPrivacyPolicyAlert through gdprAlert, with gdprHandled blocking
 * reject and cancel once a confirmation has started the status request. Exit buttons go through
 * handleExit, which can wipe account data before starting ExitActivity.
 */
package com.sydera.myids.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.IdentitiesDbHelper;
import com.sydera.myids.service.actions.GdprStatusProclet;
import com.sydera.myids.service.actions.PopupStatusHandler;
import com.sydera.myids.service.actions.SetDataChannelTask;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.AbtUsTermsAndConditionActivity;
import com.sydera.myids.ui.main.ExitActivity;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.onboarding.OnboardingActivity;
import com.sydera.myids.ui.setting.PrivacySettingsActivity;

import app.log.SecureLog;
import app.contacts.events.ImportProgress;
import app.contact.Identity;
import org.greenrobot.eventbus.EventBus;

public class AlertUtil {
  private static final String TAG = "AlertUtil";
  /**
   * One-shot permission for the next managed-mode alert; set once the password screen accepted
   * the password, consumed by the screen that shows the alert.
   */
  public static boolean canShowAlert;
  /**
   * Set only by the threshold popup's button: true when the tap found no connection, false when
   * the status request was started.
   */
  public static boolean networkUnreachable;
  /**
   * Last toast from displayToast, kept so the next call can cancel it first; rapid calls then
   * replace each other instead of queueing.
   */
  private static Toast toast;
  /**
   * Slot shared by showTitledAlert (and showAlert) and showNetworkUnreachableAlert;
   * checkNetworkConnected also closes and clears it when offline.
   */
  private static AlertDialog alertDialog;
  /**
   * Slot shared by showThresholdAlert, showNoNumbersAlert and showOkAlert, so a visible one of
   * these blocks the other two.
   */
  private static AlertDialog popupAlert;
  /**
   * Slot shared by showPrivacyPolicyAlert and showPrivacyAlert; button listeners read it at click
   * time, so they act on whichever dialog it holds then.
   */
  private static AlertDialog gdprAlert;
  /**
   * Type from the latest showPrivacyAlert call; showPrivacyPolicyAlert does not change it.
   */
  private static int privacyAlertType;
  /**
   * Created once and reused across calls until cancelProgressDialog sets it back to null.
   */
  private static ProgressDialog progressDialog;
  /**
   * Becomes true once a privacy confirmation has started the status request; while true, reject
   * and cancel buttons and the terms link in the privacy dialogs do nothing.
   */
  private static boolean gdprHandled;

  /**
   * Type 0 shows the incorrect phone number text and any other value shows operation not allowed;
   * the dialog cannot be cancelled, so OK, which triggers the activity's back handling, is the
   * only way out.
   */
  public static void showErrorAndGoBack(final Activity activity, int type) {

    final AlertDialog.Builder builder = new MAMAlertDialogBuilder(activity);
    builder.setCancelable(false);
    builder.setMessage(activity.getString(type == 0 ? R.string.incorrect_phone_number : R.string.operation_not_allowed));
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

      @Override public void onClick(DialogInterface dialog, int which) {
        if (activity != null) activity.onBackPressed();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * The context is cast to Activity for the finishing check; a non-Activity context throws a
   * ClassCastException, which the catch logs.
   */
  public static void showE911LookupProgress(Context context, String msg) {
    try {
      if (context != null && !((Activity) context).isFinishing()) {
        // The first call builds the dialog; later calls reuse it and set a new message only when
        // it is hidden, so a call while it is showing does nothing.
        if (progressDialog == null) {
          progressDialog = new ProgressDialog(context);
          progressDialog.setMessage(msg);
          progressDialog.setCancelable(false);
          progressDialog.show();
        } else if (!progressDialog.isShowing()) {
          progressDialog.setMessage(msg);
          progressDialog.setCancelable(false);
          progressDialog.show();
        }
      }
    } catch (Exception e) {
      SecureLog.error(TAG, "Unable to showE911LookupProgessDialog ", e);
    }
  }

  /**
   * Uses the popupAlert slot; the button closes the dialog and, if a connection exists, passes the
   * same message to PopupStatusHandler, otherwise shows a toast.
   */
  public static void showThresholdAlert(String message, final Context context) {
    try {
      if (popupAlert != null && popupAlert.isShowing())
        return;

      if (context == null || ((Activity) context).isFinishing())
        return;

      AlertDialog.Builder builder = new MAMAlertDialogBuilder(context);
      builder.setMessage(message).setTitle(R.string.settings_identity_usage_threshold).setCancelable(false)
          .setPositiveButton(R.string.popup_msg_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

              if (dialog != null)
                dialog.dismiss();
              // The network check also closes an open alertDialog when offline, besides the toast
              // shown here.
              if (!checkNetworkConnected()) {
                networkUnreachable = true;
                Toast.makeText(context, context.getString(R.string.network_unreachable), Toast.LENGTH_SHORT).show();
              } else {
                networkUnreachable = false;
                PopupStatusHandler.start(message);
              }
            }
          });

      popupAlert = builder.create();
      // When onboarding asks for the overlay, the window becomes an overlay that can appear above
      // other apps; from Android O apps must use TYPE_APPLICATION_OVERLAY, so older releases keep
      // TYPE_SYSTEM_ALERT.
      if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          popupAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else popupAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      }
      popupAlert.show();
    } catch (Exception e) {
      SecureLog.error(TAG, "Unable to showAlert ", e);
    }
  }

  /**
   * Runs only when the initial config is configured and reports the account as not active. It
   * clears the account id and access token, then the preference store, then asks the system to
   * erase all app user data; if that request throws, it falls back to deleting every table through
   * IdentitiesDbHelper.
   */
  public static void cleanUpIdentity() {
    try {
      if (MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive()) {
        SecureLog.error(TAG, "CleanUpIdentity ");
        MyIDsApplication.getSettingsStore().setAccountId(null);
        MyIDsApplication.getSettingsStore().setAccessToken(null);
        // The boolean result only chooses which log line is written; cleanup continues either way.
        if (MyIDsApplication.getMainConfig().getInitialConfig().getPrefStore().clear()
            ) {
          SecureLog.error(TAG, "CleanUpIdentity getGlobalSettings cleared everything");
        } else {
          SecureLog.error(TAG, "CleanUpIdentity getGlobalSettings not cleared everything");
        }
        try {
          SecureLog.error(TAG, "CleanUpIdentity > clearApplicationUserData clearing everything");

          Context context = MyIDsApplication.getContext();
          ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
          // Returns whether the wipe was started; the result is not checked, and only an exception
          // leads to the table deletion fallback.
          manager.clearApplicationUserData();
          SecureLog.error(TAG, "CleanUpIdentity > clearApplicationUserData cleared everything");
        } catch (Exception e) {
          SecureLog.error(TAG, "CleanUpIdentity Exception: " + e.getMessage());
          SecureLog.error(TAG, "CleanUpIdentity > clearApplicationUserData not cleared everything, So deleting identity table");
          IdentitiesDbHelper dbHelper = IdentitiesDbHelper.getInstance(MyIDsApplication.getContext());
          dbHelper.deleteAllTables();
        }
      }
    } catch (Exception e) {
      SecureLog.error(TAG, "CleanUpIdentity Exception: " + e.getMessage());
    }
  }

  /**
   * Shares the alertDialog slot with showTitledAlert, so it does not appear over a general alert;
   * its OK button only closes the dialog.
   */
  public static void showNetworkUnreachableAlert(Context context) {
    try {
      if (alertDialog != null && alertDialog.isShowing())
        return;

      String title = context.getString(R.string.call_network_unreachable);
      String message = context.getString(R.string.network_unreachable);
      if (context == null || ((Activity) context).isFinishing())
        return;

      AlertDialog.Builder builder = new MAMAlertDialogBuilder(context);
      builder.setMessage(message).setCancelable(false)
          .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              if (dialog != null)
                dialog.dismiss();
            }
          });
      alertDialog = builder.create();
      if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      }
      alertDialog.setTitle(title);
      alertDialog.show();
    } catch (Exception e) {
      SecureLog.error(TAG, "Unable to showAlert ", e);
    }
  }

  /**
   * The context is dereferenced here before showTitledAlert's null check, so callers must pass a
   * non-null context.
   */
  public static void showAlert(Context context, String message) {
    showTitledAlert(context, context.getResources().getString(R.string.alert), message);
  }

  /**
   * The button reads Exit instead of OK when the config is configured and the account is not
   * active, suspended or expired; either way the click closes the dialog and calls handleExit,
   * which exits only in those same states.
   */
  public static void showTitledAlert(final Context context, String title, String message) {
    try {
      if (alertDialog != null && alertDialog.isShowing())
        return;

      if (context == null || ((Activity) context).isFinishing())
        return;

      AlertDialog.Builder builder = new MAMAlertDialogBuilder(context);
      String button = context.getResources().getString(R.string.text_ok);
      if (MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && (MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive()
          || MyIDsApplication.getMainConfig().getInitialConfig().isAccountSuspended() || MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive() ||
          MyIDsApplication.getMainConfig().getInitialConfig().isExpired())) {
        button = context.getResources().getString(R.string.exit);
      }

      SpannableString s = new SpannableString(message);
      // Linkify.ALL turns web addresses, email addresses and phone numbers in the message into
      // link spans.
      Linkify.addLinks(s, Linkify.ALL);
      builder.setMessage(s).setCancelable(false)
          .setPositiveButton(button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              if (dialog != null)
                dialog.dismiss();
              handleExit(context);
            }
          });
      alertDialog = builder.create();
      if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      }
      alertDialog.setTitle(title);
      // In the background the dialog is built and stored but not shown, so isShowing stays false
      // and the next call can replace it.
      if (DeviceUtil.isAppInForeground()) {
        if (alertDialog != null) {
          alertDialog.show();
          ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
      }
    } catch (Exception e) {
      SecureLog.error(TAG, "Unable to start dialog " + title + " : " + message, e);
    }
  }

  /**
   * Forces the current identity off wifi-only and sets both call mechanisms to 0, saves it by row
   * id, then starts SetDataChannelTask for the active identity. With all three cleared,
   * shouldShowLocationPrompt returns false for this identity.
   */
  public static void checkForLbs() {
    Identity identity = null;

    try {
      identity = MyIDsApplication.getCurrentIdentity();
      String message = ("You don't have location access enabled, therefore the outbound and inbound is set to minutes");
      SecureLog.debug(TAG, message);
      if (identity.getWifiOnly())	identity.setWifiOnly(false);

      identity.setCallMechanismOut(0L);
      identity.setCallMechanismIn(0L);
      identity.updateById(identity.getRowId());

      SetDataChannelTask.start(MyIDsApplication.getActiveIdentityId(), true);

    } catch (Exception ex) {
      SecureLog.error(TAG, "checkForLBS Exception:  " + ex.getMessage());
    } finally {
      // The identity is closed in finally, so it is released even if saving or starting the task
      // throws.
      if (identity != null) identity.close();
    }
  }

  /**
   * Builds a title-less custom dialog from a layout with the given text and button label; when
   * isHome is true, the button also exits the app after closing. Unlike the AlertDialog helpers,
   * it does not check whether the Activity is finishing.
   */
  public static void showCongratsDialog(Context context, String message, String button, final boolean isHome){
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_orbic_congrats);
    dialog.setCancelable(false);
    TextView contextView = (TextView) dialog.findViewById(R.id.text_context);
    contextView.setText(message);

    TextView OKButton = (TextView) dialog.findViewById(R.id.text_continue);
    OKButton.setText(button);

    OKButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        if(isHome){
          HomeActivity.exitApp();
        }
      }
    });

    dialog.show();
  }


  /**
   * Uses the same layout with a fixed, linkified account-not-active message; parentCaller is only
   * logged. The Exit button calls handleExit with the application context, so ExitActivity is
   * started from that context.
   */
  public static void showAccountNotActiveDialog(Context context, String parentCaller ) {
    SecureLog.info(TAG, "createCustomDialogAndExit called from : " + parentCaller);
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_orbic_congrats);
    dialog.setCancelable(false);

    SpannableString s;
    s = new SpannableString(context.getString(R.string.account_not_active));
    Linkify.addLinks(s, Linkify.ALL);

    TextView contextView = (TextView) dialog.findViewById(R.id.text_context);
    contextView.setText(s);

    TextView OKButton = (TextView) dialog.findViewById(R.id.text_continue);
    OKButton.setText(context.getString(R.string.exit));
    OKButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        handleExit(MyIDsApplication.getContext());
      }
    });
    contextView.setMovementMethod(LinkMovementMethod.getInstance());
    dialog.show();
  }

  /**
   * Only hides the dialog; the slot keeps the reference, and because it is no longer showing, the
   * next show call can replace it.
   */
  public static void dismissAlert() {
    try {
      if (alertDialog != null && alertDialog.isShowing()) {
        alertDialog.dismiss();
      }
    } catch (Exception e) {
      SecureLog.error(TAG, "dismissAlert : " + e.getMessage());
    }
  }

  /**
   * Clearing the reference makes the next showE911LookupProgress build a fresh dialog on the
   * context it is given.
   */
  public static void cancelProgressDialog() {
    if (progressDialog != null) {
      progressDialog.cancel();
      progressDialog = null;
    }
  }

  public static void dismissPopupAlert() {
    try {
      if (popupAlert != null && popupAlert.isShowing()) {
        popupAlert.dismiss();
      }
    } catch (Exception e) {
      SecureLog.error(TAG, "dismissPopupAlert : " + e.getMessage());
    }
  }

  public static void dismissGdprAlert() {
    try {
      if (gdprAlert != null && gdprAlert.isShowing()) {
        gdprAlert.dismiss();
      }
    } catch (Exception e) {
      SecureLog.error(TAG, "dismissgdprAlert : " + e.getMessage());
    }
  }

  /**
   * Leaves the dialog open when the last showPrivacyAlert type was 4, so only policy and
   * home-settings dialogs close when a status response arrives.
   */
  public static void dismissGdprAlertFromResponse() {
    try {
      if (privacyAlertType != 4) {
        if (gdprAlert != null && gdprAlert.isShowing()) {
          gdprAlert.dismiss();
        }
      }
    } catch (Exception e) {
      SecureLog.error(TAG, "dismissgdprAlertFromResponse : " + e.getMessage());
    }
  }

  /**
   * Second step after the policy is rejected. Confirm needs a connection; it then sets gdprHandled
   * and starts the status service with "true", leaving the dialog open. Cancel, while not handled,
   * closes the dialog and reopens showPrivacyAlert type 1, so the user moves between the two
   * dialogs until one confirmation starts the request.
   */
  public static void showPrivacyPolicyAlert(final Context context) {
    String title, permission, cancel;
    try {
      if (gdprAlert != null && gdprAlert.isShowing()) {
        return;
      }
      title = context.getString(R.string.privacy_policy_title);
      String alertMessageFirst = context.getString(R.string.gdpr_terms_service_msg);
      String alertMessageMiddle = context.getString(R.string.gdpr_tems_service_message_second);
      permission = context.getString(R.string.str_confirm);
      cancel = context.getString(R.string.str_cancel);

      if (context == null || ((Activity) context).isFinishing())
        return;

      AlertDialog.Builder builder = new MAMAlertDialogBuilder(context);
      builder.setMessage(alertMessageFirst + alertMessageMiddle).setCancelable(false)
          .setTitle(title)
          .setPositiveButton(permission, new DialogInterface.OnClickListener() {
            // Empty listeners only make the builder create the buttons, which getButton fetches
            // below.
            public void onClick(DialogInterface dialog, int id) {
            }
          })

          .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
          });
      gdprAlert = builder.create();
      if (DeviceUtil.isAppInForeground()) {
        if (gdprAlert != null) {
          gdprAlert.show();
        }
      }
      // Button listeners are replaced after show() so the dialog is not closed automatically
      if (gdprAlert != null) {
        // getButton yields the button only once the dialog has been shown; if it was not shown in
        // the background, setting the listener fails and the error ends in the catch below.
        Button b = gdprAlert.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!checkNetworkConnected()) {
              Toast.makeText(context, context.getString(R.string.network_unreachable), Toast.LENGTH_SHORT).show();
            } else {
              setGdprHandled(true);
              GdprStatusProclet.startGdprStatusService("true");
            }
          }
        });
        Button bb = gdprAlert.getButton(AlertDialog.BUTTON_NEGATIVE);
        bb.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Once a confirmation has started the request, cancel is ignored so the user cannot
            // move back to the policy dialog.
            if (!gdprHandled) {
              if (gdprAlert != null && gdprAlert.isShowing()) {
                gdprAlert.dismiss();
                gdprAlert = null;
              }
              AlertUtil.showPrivacyAlert(context, 1);
            }
          }
        });
      }
    } catch (Exception e) {
      SecureLog.error(TAG, "Unable to showAlert ", e);
    }
  }

  /**
   * Shows the privacy alert; privacyType is 1 (policy acceptance), 3 (personal settings from home)
   * or 4 (privacy settings confirmation).
   */
  public static void showPrivacyAlert(final Context context, int privacyType) {
    // Stored before any early return, so dismissGdprAlertFromResponse sees the requested type even
    // if no dialog is built.
    privacyAlertType = privacyType;
    String title = "";
    String message = "";
    String permission = "";
    String cancel = "";
    String privacyPolicyStr = "";

    try {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Type 4 always replaces an existing privacy dialog; other types return while one is
      // showing.
      if (gdprAlert != null && privacyType == 4) {
        gdprAlert.dismiss();
        gdprAlert = null;
      }
      if (gdprAlert != null && gdprAlert.isShowing()) {
        return;
      }

      View layout = inflater.inflate(R.layout.privacy_settings_alert_layout, null);
      TextView tv_title = (TextView) layout.findViewById(R.id.title_alert_home);
      TextView tv = (TextView) layout.findViewById(R.id.privacy_message_alert_home);

      if (privacyType == 1) {
        title = context.getString(R.string.privacy_policy_title);
        permission = context.getString(R.string.str_accept);
        cancel = context.getString(R.string.str_reject);
        privacyPolicyStr = context.getString(R.string.privacy_policy_str_spannable);
        // The clickable phrase is inserted into the format string and later found again with
        // indexOf to place the span. For example, phrase "terms" in "Read the terms now" gives a
        // span from 9 to 14.
        message = String.format(context.getString(R.string.privacy_policy_str), privacyPolicyStr);
      } else if (privacyType == 3){
        title = context.getString(R.string.privacy_settings);
        permission = context.getString(R.string.str_turn_on);
        cancel = context.getString(R.string.CANCEL);
        privacyPolicyStr = context.getString(R.string.gdpr_terms_and_conditions);
        message = String.format(context.getString(R.string.gdpr_message_personel_settings_home),privacyPolicyStr);
      }
      else if (privacyType == 4){
        title = context.getString(R.string.gdpr_allow_use_personel_data);
        permission = context.getString(R.string.str_turn_off);
        cancel = context.getString(R.string.str_cancel);
        privacyPolicyStr = context.getString(R.string.gdpr_terms_and_conditions);
        message = String.format(context.getString(R.string.gdpr_message_privacy_settings_alert),privacyPolicyStr);
      }
      SpannableString ss = new SpannableString(message);
      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View textView) {
          SecureLog.info(TAG, "GDPR Spanable item T&C is clicked..!!");
          // After gdprHandled is set, tapping the phrase no longer opens the terms screen.
          if(!gdprHandled){
            Intent intent = new Intent(context, AbtUsTermsAndConditionActivity.class);
            context.startActivity(intent);
          }
        }
      };
      ss.setSpan(clickableSpan, message.indexOf(privacyPolicyStr), message.indexOf(privacyPolicyStr) + privacyPolicyStr.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      tv.setText(ss, BufferType.SPANNABLE);
      tv.setMovementMethod(LinkMovementMethod.getInstance());

      // Type 4 hides the custom title view; the other types show their title in it.
      if (privacyType == 4){
        tv_title.setVisibility(View.GONE);
      }
      else {
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(title);
      }

      // The dialog is built only for a live Activity, which the cast requires the context to be.
      if (context != null && !((Activity) context).isFinishing()) {
        AlertDialog.Builder builder = new MAMAlertDialogBuilder(context);
        builder.setView(layout);
        builder .setCancelable(false)
            .setPositiveButton(permission, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {

              }
            })
            .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {

              }
            });
        gdprAlert = builder.create();

        if (DeviceUtil.isAppInForeground()) {
          // During onboarding the dialog is built and stored but not shown, so a later call can
          // still show it.
          if (!(MyIDsApplication.getCurrentActivity() instanceof OnboardingActivity)) {
            if (gdprAlert != null) {
              gdprAlert.show();
            }
          } else {
            SecureLog.debug(TAG, "GDPR: Current Fragment or Activity is part if OnBoardingActivity, hence not showing the alert");
          }
        }
      }
      if (gdprAlert != null) {
        // Types 1 and 3 need a connection and start the status service with "false"; type 4 online
        // starts it with "true", while offline it re-checks the settings switch and closes the
        // dialog. gdprHandled is set only after the service was started, so any other type does
        // nothing.
        Button b = gdprAlert.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (privacyType == 1) {
              if (!checkNetworkConnected()) {
                Toast.makeText(context, context.getString(R.string.network_unreachable), Toast.LENGTH_SHORT).show();
                return;
              }
              GdprStatusProclet.startGdprStatusService("false");
            } else if (privacyType == 3) {
              if (!checkNetworkConnected()) {
                Toast.makeText(context, context.getString(R.string.network_unreachable), Toast.LENGTH_SHORT).show();
                return;
              }
              GdprStatusProclet.startGdprStatusService("false");
            }
            else if (privacyType == 4) {
              if (!checkNetworkConnected()) {
                PrivacySettingsActivity.setGdprSwitchChecked();
                if(gdprAlert != null) {
                  gdprAlert.cancel();
                  gdprAlert.dismiss();
                }
                return;
              }
              GdprStatusProclet.startGdprStatusService("true");
            } else {
              return;
            }
            gdprHandled = true;
          }
        });
        final int finalPrivacyType = privacyType;
        Button bb = gdprAlert.getButton(AlertDialog.BUTTON_NEGATIVE);
        bb.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Reject behaves by type while gdprHandled is false: type 1 closes this dialog and
            // opens showPrivacyPolicyAlert, type 3 exits the app, and type 4 re-checks the
            // settings switch and closes the dialog.
            if(finalPrivacyType == 1) {
              if (!gdprHandled) {
                if (gdprAlert != null) {
                  gdprAlert.cancel();
                  gdprAlert.dismiss();
                }
                showPrivacyPolicyAlert(context);
              }
            } else if (finalPrivacyType == 3) {
              if (!gdprHandled) {
                gdprHandled = false;
                HomeActivity.exitApp();
              }
            }
            else if (finalPrivacyType == 4) {
              if (!gdprHandled) {
                PrivacySettingsActivity.setGdprSwitchChecked();
                gdprAlert.cancel();
                gdprAlert.dismiss();
              }
            }
          }
        });

      }
    } catch (Exception e) {
      SecureLog.error(TAG, "Unable to showAlert ", e);
    }
  }

  /**
   * Uses the application context, so it works without an Activity; the previous toast is cancelled
   * first.
   */
  public static void displayToast(String message) {
    try {
      if (toast != null)
        toast.cancel();

      toast = Toast.makeText(MyIDsApplication.getContext(), message, Toast.LENGTH_SHORT);
      toast.show();
    } catch (Exception e) {
      SecureLog.error(TAG, "Unable to displayToast ", e);
    }
  }

  /**
   * When the account is not active, suspended or expired, ExitActivity is started, with
   * cleanUpIdentity run first only in the not-active case. Separately, a contacts use type of 4 or
   * more is reset to 0 and an ImportProgress event is posted on the default EventBus, whether or
   * not the exit ran.
   */
  private static void handleExit(Context context) {
    if (MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive()
        || MyIDsApplication.getMainConfig().getInitialConfig().isAccountSuspended() || MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive() ||
        MyIDsApplication.getMainConfig().getInitialConfig().isExpired()) {
      if (MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive()) {
        cleanUpIdentity();
      }
      ExitActivity.start(context);
    }
    if (MyIDsApplication.getContactsUseType() >= 4) {
      MyIDsApplication.setContactsUseType(0);
      EventBus.getDefault().post(new ImportProgress("OrbicIdentityFragment"));
    }
  }

  /**
   * Checks whether the location prompt should be shown.
   */
  public static boolean shouldShowLocationPrompt(Context app) {
    if (MyIDsApplication.getMainConfig().getInitialConfig().isE911Support()) {
      LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
      boolean enabled = false;
      try {
        // If the provider query throws, enabled stays false and the provider counts as off.
        enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch (Exception e) {

      }

      if (!enabled && MyIDsApplication.getCurrentIdentity().getE911Status() == 1
          && (MyIDsApplication.getCurrentIdentity().getCallMechanismIn() != 0
          || MyIDsApplication.getCurrentIdentity().getCallMechanismOut() != 0
          || MyIDsApplication.getCurrentIdentity().getWifiOnly())) {
        return true;
      }
    }
    return false;
  }

  public static boolean checkNetworkConnected() {
    // Connection type 0 is treated as offline; as a side effect, any showing alertDialog is closed
    // and the slot cleared, which also removes a pending showTitledAlert dialog.
    if (ConnectivityReceiver.getConnectionType(MyIDsApplication.getContext()) == 0) {
      if (alertDialog != null && alertDialog.isShowing()) {
        alertDialog.dismiss();
        alertDialog = null;
      }
      return false;
    } else {
      return true;
    }
  }

  /**
   * Lets callers set the flag the privacy buttons check; false makes reject, cancel and the terms
   * link respond again.
   */
  public static void setGdprHandled(boolean handled) {
    gdprHandled = handled;
  }

  /**
   * Uses the popupAlert slot; its Exit button calls HomeActivity.exitApp directly, without
   * handleExit, so no account cleanup runs.
   */
  public static void showNoNumbersAlert(Context context, String message) {
    try {
      if (popupAlert != null && popupAlert.isShowing())
        return;

      if (context == null || ((Activity) context).isFinishing())
        return;

      AlertDialog.Builder builder = new MAMAlertDialogBuilder(context);

      builder.setTitle(R.string.onboarding_no_numbers_available_title)
          .setMessage(message)
          .setCancelable(false)
          .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              HomeActivity.exitApp();
            }
          });

      popupAlert = builder.create();
      if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          popupAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else popupAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      }
      popupAlert.show();
    } catch (Exception e) {
      SecureLog.error(TAG, "Unable to showAlert ", e);
    }
  }

  /**
   * Plain message with an OK button that only closes it, under the same popupAlert slot and
   * overlay rules as the other popups.
   */
  public static void showOkAlert(String message, Context context) {
    try {
      if (popupAlert != null && popupAlert.isShowing())
        return;

      if (context == null || ((Activity) context).isFinishing())
        return;

      AlertDialog.Builder builder = new MAMAlertDialogBuilder(context);

      builder
          .setMessage(message)
          .setCancelable(false)
          .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              if (dialog != null)
                dialog.dismiss();
            }
          });
      popupAlert = builder.create();
      if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          popupAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else popupAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      }
      popupAlert.show();
    } catch (Exception e) {
      SecureLog.error(TAG, "Unable to showAlert ", e);
    }
  }
}
