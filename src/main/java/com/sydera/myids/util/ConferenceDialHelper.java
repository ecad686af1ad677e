/*
 * Splits a dial string at its first ',' or ';' into a primary number and a trailing access code,
 * stores that code as one-click settings, and later plays it into a call as DTMF.
 * saveOneClickSettings records the code and whether it holds a ';' wait; dialConferenceNumber
 * reads them back and either sends the whole code on a background thread or sends the part before
 * the first ';' and posts the rest as a DialRequestEvent. Digits go through SipManager one at a
 * time with a 200 ms gap, and each ',' becomes a 2 s pause. One lazily created instance is shared.
 */
package com.sydera.myids.util;

import app.log.SecureLog;
import app.contacts.events.DialRequestEvent;
import app.contact.GlobalSettings;
import app.sip.account.SipManager;
import com.sydera.myids.app.MyIDsApplication;

import org.greenrobot.eventbus.EventBus;

import java.util.regex.Pattern;

public class ConferenceDialHelper {
    public static final String SEMICOLON_SEPARATOR = ";";
    public static final String COMMA_SEPARATOR = ",";
    private final String TAG = "ConferenceDialHelper";
    private static ConferenceDialHelper instance;

    public static ConferenceDialHelper getInstance() {
        if (instance == null)
            instance = new ConferenceDialHelper();
        return instance;
    }

    /**
     * Wraps sendDtmfSequence so sendDtmfAndGetRest can run it on its own thread and join it.
     */
    private class DtmfTask implements Runnable {

        private String sequence;
        private String phoneNumber;

        public DtmfTask(String detfSequence, String phoneNumber) {
            this.sequence = detfSequence;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void run() {
            sendDtmfSequence(sequence, phoneNumber);
        }
    }

    private void sendDtmfDigit(String digit, String number) {
        SipManager.sendDtmf(digit, number);
    }

    /**
     * Runs on the caller's thread and blocks for the whole sequence: each ',' waits 2 s, every
     * other character waits 200 ms and is then sent as a digit, so ",12" takes about 2.4 s. '+' is
     * removed first and an empty result sends nothing.
     */
    private void sendDtmfSequence(String access_code, String processedNumber) {

        SecureLog.infoRedacted(TAG, "DTMF access_code..." + access_code);

        char[] DIGITS = access_code.replace("+", "").toCharArray();

        if (DIGITS.length > 0) {

            if (processedNumber != null) {
                // The target number is passed through TypeUtils.stripNonDigits before any digit is
                // sent.
                String phoneNumber = TypeUtils.stripNonDigits(processedNumber);
                processedNumber = phoneNumber;
            }

            for (char digit : DIGITS) {
                try {

                    if (String.valueOf(digit).equalsIgnoreCase(COMMA_SEPARATOR)) {
                        SecureLog.infoRedacted(TAG, "DTMF access_code...ONE_CLICK_PAUSE" + digit);
                        //pause in meratime
                        Thread.sleep(2000);
                    } else {
                        Thread.sleep(200);
                        sendDtmfDigit(String.valueOf(digit), processedNumber);
                    }
                } catch (Exception pause) {
                    SecureLog.error(TAG, "sendDTMF digit , wait" + pause.getMessage());
                }
            }
        }
    }

    /**
     * Same per-character timing as sendDtmfSequence, but on a new thread, so the caller returns at
     * once.
     */
    private void sendDtmfInBackground(String access_code, String processedNumber) {

        SecureLog.infoRedacted(TAG, "DTMF access_code..." + access_code);

        final char[] DIGITS = access_code.replace("+", "").toCharArray();

        if (DIGITS.length > 0) {

            if (processedNumber != null) {
                String phoneNumber = TypeUtils.stripNonDigits(processedNumber);
                processedNumber = phoneNumber;
            }

            // The anonymous Runnable can only capture effectively final locals, and
            // processedNumber is reassigned above, hence the copy.
            final String processedNumberCopy = processedNumber;

            Thread senderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (char digit : DIGITS) {
                        try {

                            if (String.valueOf(digit).equalsIgnoreCase(COMMA_SEPARATOR)) {
                                SecureLog.infoRedacted(TAG, "DTMF access_code...ONE_CLICK_PAUSE" + digit);
                                //pause in meratime
                                Thread.sleep(2000);
                            } else {
                                Thread.sleep(200);
                                sendDtmfDigit(String.valueOf(digit), processedNumberCopy);
                            }
                        } catch (Exception pause) {
                            SecureLog.error(TAG, "sendDTMF digit , wait" + pause.getMessage());
                        }
                    }
                }
            });

            senderThread.start();
        }
    }

    /**
     * Returns -1 for null text as well as for a missing separator.
     */
    private int indexOfSafe(String text, String separator) {
        return (text != null && text.contains(separator)) ? text.indexOf(separator) : -1;
    }

    /**
     * Whichever separator comes first decides the split, a missing one counting as sitting at the
     * end. For "5551234;9,1" the ';' at 7 beats the ',' at 9, giving "5551234". With neither
     * present both indexes equal the length, the comma branch runs and the whole string returns.
     * Null input, or a string starting with a separator, yields "".
     */
    public String extractPrimaryNumber(String number) {
        String primaryNumber = "";
        if (number != null) {
            int commaIndex = indexOfSafe(number, COMMA_SEPARATOR);
            int semiColonIndex = indexOfSafe(number, SEMICOLON_SEPARATOR);

            commaIndex = (commaIndex != -1) ? commaIndex : number.length();
            semiColonIndex = (semiColonIndex != -1) ? semiColonIndex : number.length();

            String parts[] = null;
            if (commaIndex <= semiColonIndex) {
                parts = number.split(COMMA_SEPARATOR);
            } else if (semiColonIndex <= commaIndex) {
                parts = number.split(SEMICOLON_SEPARATOR);
            }

            if (parts != null && parts.length > 0) {
                String lowestSeparatorsFirstPart = parts[0];
                return lowestSeparatorsFirstPart;
            }
        }
        return primaryNumber;
    }

    /**
     * Chooses the separator as extractPrimaryNumber does, then rejoins every part after the first,
     * prefixing each with that separator, so pauses survive: "555,,123" becomes ",,123". The other
     * separator stays inside the parts ("555;12,34" gives ";12,34"), trailing empty parts are lost
     * by split, and null comes back when nothing follows the primary number.
     */
    private String extractAccessCode(String number) {
        String access_code = null;

        if (number != null) {
            String parts[] = null;
            int commaIndex = indexOfSafe(number, COMMA_SEPARATOR);
            int semiColonIndex = indexOfSafe(number, SEMICOLON_SEPARATOR);

            commaIndex = (commaIndex != -1) ? commaIndex : number.length();
            semiColonIndex = (semiColonIndex != -1) ? semiColonIndex : number.length();

            boolean isSeperatorTypeComma = false;
            if (commaIndex <= semiColonIndex || !number.contains(SEMICOLON_SEPARATOR)) {
                parts = number.split(COMMA_SEPARATOR);
                isSeperatorTypeComma = true;
            } else if (semiColonIndex <= commaIndex || !number.contains(COMMA_SEPARATOR)) {
                parts = number.split(SEMICOLON_SEPARATOR);
            }

            if (parts != null && parts.length > 0) {
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i] != null) {
                        if (access_code == null) {
                            access_code = (isSeperatorTypeComma ? "," : ";") + parts[i];
                        } else {
                            access_code = access_code + (isSeperatorTypeComma ? "," : ";") + parts[i];
                        }
                    }
                }

            }
            if (access_code != null) {
                access_code = access_code.replace("+", "");
            }
        }
        return access_code;
    }

    /**
     * Hands the code and destination to whichever subscriber handles DialRequestEvent on the
     * default event bus.
     */
    private void postDialEvent(String access_code, String phoneNumber) {
        EventBus.getDefault().post(new DialRequestEvent(access_code, phoneNumber, false));
    }

    /**
     * Only strings holding ',' or ';' touch the store, and both keys are cleared first so an
     * earlier code never survives. "5551234;123" stores ";123" with the wait flag true;
     * "5551234,123" stores ",123" with it false. Any exception, including from the settings
     * lookup, is only logged.
     */
    public void saveOneClickSettings(String access_code) {
        try {
            if (containsSeparator(access_code)) {
                //conference number and access code
                clearOneClickSettings();
                GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();

                int oneClickCount = countOccurrences(access_code, SEMICOLON_SEPARATOR);
                settings.getPrefStore().putBoolean("isOneClickWaitAdded", (oneClickCount > 0 ? true : false));

                //get one click access code e.g. for number;123 the access code is ;123
                String oneValue = getOneClickAccessCode(access_code);
                if (oneValue != null)
                    settings.getPrefStore().putString("oneClickAccessCode", oneValue);
            }
        } catch (Exception e) {
            SecureLog.error("conferenceNumberSplitter", e.getMessage() + "");
        }
    }

    /**
     * Compares each character of the trimmed string with separator as a one-character string, so a
     * longer separator never matches; a null access_code throws.
     */
    public int countOccurrences(String access_code, String separator) {
        int count = 0;
        char[] DIGITS = access_code.trim().toCharArray();
        if (DIGITS.length > 0) {
            for (char digit : DIGITS) {
                if (String.valueOf(digit).equalsIgnoreCase(separator)) {
                    count = count + 1;
                }
            }
        }
        return count;
    }

    /**
     * Null when there is no separator or the first part is empty, e.g. ";123".
     */
    public String getPrimaryNumber(String number) {
        String primaryNumber = null;
        if (containsSeparator(number)) {
            String value = extractPrimaryNumber(number);
            if (value != null && !value.equalsIgnoreCase(""))
                primaryNumber = value;
        }
        return primaryNumber;
    }

    /**
     * Null when there is no separator or nothing follows it; "555;" gives null because split drops
     * the trailing empty part.
     */
    public String getOneClickAccessCode(String number) {
        String oneClickPart = null;
        if (containsSeparator(number)) {
            String value = extractAccessCode(number);
            if (value != null && !value.equalsIgnoreCase("")) {
                oneClickPart = value;
            }
        }
        return oneClickPart;
    }

    /**
     * Sends the part before the first ';' and waits for it, then returns the later parts rejoined
     * with ';'. "12;34;5" sends "12" and returns "34;5"; a stored ";123" sends nothing and returns
     * "123"; "2;" sends "2" and returns null since split drops the empty tail.
     */
    public String sendDtmfAndGetRest(String access_code, String destinationNumber) {
        String restDtmfCode = null;
        String DialBackDTMFCode = null;
        String restParts[] = access_code.split(SEMICOLON_SEPARATOR);

        if (restParts != null && restParts.length > 0) {
            for (String backDial : restParts) {
                if (DialBackDTMFCode == null) {
                    DialBackDTMFCode = backDial;
                    break;
                }
            }
        }

        if (DialBackDTMFCode != null && DialBackDTMFCode.length() > 0) {

            //run DTMF Task
            String DTMFCode = DialBackDTMFCode;
            // join blocks the caller until every digit and pause has gone out.
            Thread dtmfThread = new Thread(new DtmfTask(DTMFCode, destinationNumber), "t1");
            dtmfThread.start();
            try {
                dtmfThread.join();
            } catch (InterruptedException e) {
                SecureLog.error(TAG, e.getMessage());
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers can still see it.
                Thread.currentThread().interrupt();
            }
        }

        String delims = SEMICOLON_SEPARATOR;
        String tokens[] = access_code.split(delims);

        if (tokens != null && tokens.length > 0) {

            for (int i = 1; i < tokens.length; i++) {
                if (tokens[i] != null) {
                    if (restDtmfCode == null) {
                        restDtmfCode = tokens[i];
                    } else {
                        restDtmfCode = restDtmfCode + SEMICOLON_SEPARATOR + tokens[i];
                    }
                }
            }
        }
        return restDtmfCode;
    }

    /**
     * Emptiness is tested on the trimmed string but the last character of the untrimmed one is
     * compared, so "123; " returns false.
     */
    public boolean endsWithSeparator(String number, String separator) {
        return (number != null && number.trim().length() > 0) ? String.valueOf(number.charAt(number.length() - 1)).equalsIgnoreCase(separator) : false;
    }

    public boolean containsSeparator(String number) {
        return (number != null && (number.contains(COMMA_SEPARATOR) || number.contains(SEMICOLON_SEPARATOR))) ? true : false;
    }

    public boolean containsSemicolon(String number) {
        return (number != null && number.contains(SEMICOLON_SEPARATOR)) ? true : false;
    }

    public boolean isOwnNumber(String destinationNumber) {
        // String.valueOf turns a null number into "null"; the match ignores case.
        return String.valueOf(MyIDsApplication.getCurrentIdentity().getNumber()).equalsIgnoreCase(destinationNumber);
    }

    public boolean containsDigit(String number) {

        try {
            // matches() needs the whole string to fit, and '.' skips line terminators, so a digit
            // only after a newline gives false; null input throws inside matcher and ends up as
            // false.
            Pattern digitPattern = Pattern.compile("(.)*(\\d)(.)*");
            return digitPattern.matcher(number).matches();
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Returns at once; a null or blank code sends nothing.
     */
    public void sendDtmfCode(String destinationNumber, String wholeAccessCode) {
        //send DTMF code , when secondary number specified during dial out
        //e.g. code;number or code,+number
        if (wholeAccessCode != null && wholeAccessCode.trim().length() > 0) {
            try {
                sendDtmfInBackground(wholeAccessCode, destinationNumber);
            } catch (Exception e) {
                SecureLog.error(TAG, e.getMessage().toString());
            }
        }
    }

    public void clearOneClickSettings() {
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        settings.getPrefStore().remove("oneClickAccessCode");
        settings.getPrefStore().remove("isOneClickWaitAdded");
    }

    /**
     * With the wait flag set, a stored ";123" sends nothing up front and "123" is posted as a dial
     * request; without it, e.g. ",123", the code is sent in the background as a 2 s pause then 1,
     * 2, 3.
     */
    public void dialConferenceNumber(String destinationNumber) {
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        String dtmfDigits = settings.getOneClickAccessCode();
        //send Digits
        if (dtmfDigits != null && dtmfDigits.trim().length() > 0) {
            //check whether on call Dial from one click
            if (settings.isOneClickWaitAdded()) {
                String restDigits = sendDtmfAndGetRest(dtmfDigits, destinationNumber);

                if (restDigits != null && restDigits.length() > 0) {
                    //send event to dialer
                    postDialEvent(restDigits, destinationNumber);
                } else {
                    //e.g 2;
                    if (dtmfDigits != null) {
                        //send event to dialer
                        postDialEvent(dtmfDigits, destinationNumber);
                    }
                }
            } else {
                sendDtmfCode(destinationNumber, dtmfDigits);
            }
        }
    }

}
