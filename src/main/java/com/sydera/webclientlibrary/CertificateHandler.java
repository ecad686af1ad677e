/*
 * Tracks which certificate name is in use, starting from the first entry of a fixed list.
 * getInstance creates the shared instance lazily, while initialize always replaces it, which
 * resets the worked name to the first entry.
 */
package com.sydera.webclientlibrary;

import android.text.TextUtils;

import app.log.SecureLog;

/**
 * Keeps track of the certificate name currently in use.
 */
public class CertificateHandler
{

    private final String TAG = CertificateHandler.class.getSimpleName();

    private static CertificateHandler instance = null;

    private String[] certNames = {"newcerttwo"};
    private String workedCertName = "";

    public CertificateHandler()
    {
        workedCertName = certNames[0];
    }

    public static CertificateHandler getInstance()
    {
        if (instance == null)
        {
            instance = new CertificateHandler();
        }
        return instance;
    }

    public static CertificateHandler initialize()
    {
        instance = new CertificateHandler();
        return instance;
    }

    public String[] getCertNames()
    {
        // An empty worked name falls back to the whole list; otherwise only the worked name is
        // offered.
        return TextUtils.isEmpty(workedCertName) ? certNames : new String[] {workedCertName};
    }

    public boolean useNextCertificate()
    {
        // Only moves from the first name to the second, and only once; with the one-entry list
        // here this always returns false.
        if (!TextUtils.isEmpty(workedCertName) && workedCertName.equalsIgnoreCase(certNames[0]) && certNames.length > 1)
        {
            setWorkedCertificate(certNames[1]);
            return true;
        }
        return false;
    }

    public String getWorkedCertificate()
    {
        SecureLog.info(TAG, "getWorkedCertificate certName : " + workedCertName);
        return workedCertName;
    }

    public void setWorkedCertificate(String certName)
    {
        this.workedCertName = certName;
    }
}
