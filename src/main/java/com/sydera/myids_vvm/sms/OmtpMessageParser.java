/*
 * Turns the text of a visual voicemail SMS into a message object. parse finds the STATUS or SYNC
 * marker and drops everything before it. It then cuts off the marker and splits the rest into
 * semicolon-separated key=value pairs. Those pairs, with the optional DateFormat, go into a
 * WrappedMessageData, which is wrapped as a StatusMessageImpl or a SyncMessageImpl. Every
 * malformed pair, or a text with neither marker, ends in a VvmParseException.
 */
package com.sydera.myids_vvm.sms;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import app.audio.VvmSettings;
import app.voicemail.VvmLogger;

public class OmtpMessageParser {
    private static final VvmLogger LOG = VvmLogger.forClass(OmtpMessageParser.class);
    /**
     * Stays null when the no-argument constructor is used; it is passed on to every
     * WrappedMessageData unchanged.
     */
    private DateFormat dateFormat;
    private VvmSettings appsState = null;

    public OmtpMessageParser() {
    }

    public OmtpMessageParser(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    private WrappedMessageData parseStatusMessage(String message)
            throws VvmParseException {
        // Index 13 is the length of "//VVM:STATUS:", so the caller must already have cut the text
        // to start at that marker; for example "//VVM:STATUS:a=1;b=2" leaves "a=1;b=2".
        String omtpStatus = message.substring(13);
        Map<String, String> keyValue = extractKeyValues(omtpStatus, ";", "=");
        return new WrappedMessageData(keyValue, dateFormat);
    }

    private WrappedMessageData parseSyncMessage(String message) throws VvmParseException {
        // Index 11 is the length of "//VVM:SYNC:", so "//VVM:SYNC:a=1" leaves "a=1".
        String omtpSync = message.substring(11);
        Map<String, String> keyValue = extractKeyValues(omtpSync, ";", "=");
        return new WrappedMessageData(keyValue, dateFormat);
    }

    /**
     * The delimiter and separator are regular expressions, which is harmless for ";" and "=".
     * Whitespace around keys and values is trimmed, and a repeated key keeps its last value. An
     * empty input yields one empty pair and therefore throws.
     */
    private Map<String, String> extractKeyValues(String input, String delimiter,
                                                 String sep) throws VvmParseException {
        Map<String, String> map = new HashMap<String, String>();
        String[] pairs = input.split(delimiter);
        for (String pair : pairs) {
            // The -1 limit keeps a trailing empty value, so "a=" gives ("a", "") and passes. "a"
            // and "a=b=c" give one and three parts and throw.
            String[] keyValue = pair.split(sep, -1);
            if (keyValue.length != 2) {
                throw new VvmParseException("Cannot extract key-value from: " + pair);
            }
            map.put(keyValue[0].trim(), keyValue[1].trim());
        }
        return map;
    }

    /**
     * A null body throws IllegalArgumentException rather than VvmParseException. STATUS is tested
     * before SYNC, so a text holding both markers is read as a status message.
     */
    public SmsParserListener parse(String message) throws VvmParseException {


        if (appsState == null) {
            appsState = new VvmSettings();
        }

        int substringIndex = 0;

        LOG.debug("Parser is called !!");

        if (message == null) {
            LOG.debug("Message is null !!");
            throw new IllegalArgumentException("Null SMS Body");
        }else if (message.contains("//VVM:STATUS:")){
            substringIndex = message.indexOf("//VVM:STATUS:");
            if (substringIndex >= 0) {
                message = message.substring(substringIndex);
            }

            LOG.debug("Substring Status Message length = " + message.length());
            WrappedMessageData data = parseStatusMessage(message);

            return new StatusMessageImpl(data);

        }else if (message.contains("//VVM:SYNC:")){
            substringIndex = message.indexOf("//VVM:SYNC:");
            if (substringIndex >= 0) {
                message = message.substring(substringIndex);
            }

            LOG.debug("Substring sync Message = " + message);
            WrappedMessageData data = parseSyncMessage(message);

            return new SyncMessageImpl(data);

        }else{
            throw new VvmParseException("UnRecognized OMTP message (neither Sync nor" + " Status message): " + message);
        }
    }
}
