/*
 * Checks server and client certificate chains with the platform trust managers built from the
 * given key store. When a server check fails, it reorders the chain by issuer and subject names
 * and checks again. As a last resort it accepts the chain if its first certificate is itself an
 * entry in the key store, and otherwise rethrows the original exception.
 */
package com.sydera.webclientlibrary;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager backed by the given key store that retries validation with a reordered chain.
 */

public class CustomTrustManager implements X509TrustManager
{

    public static final String TAG = "CustomTrustManager";
    private final KeyStore keyStore;
    private final TrustManager[] trustManagers;

    public CustomTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException
    {

        this.keyStore = keyStore;
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        trustManagerFactory.init(keyStore);
        this.trustManagers = trustManagerFactory.getTrustManagers();
    }

    /**
     * Returns the first certificate whose issuer is not in the list or is itself, which is the top
     * of the chain, or null if every certificate has a different issuer present.
     */
    private X509Certificate findLeafCertificate(List<X509Certificate> certificates)
    {

        for (X509Certificate certificate : certificates)
        {

            X509Certificate parent = findParentCertificate(certificate, certificates);

            if (parent == null || parent.equals(certificate))
            {
                return certificate;
            }
        }

        return null;
    }

    private X509Certificate findChildCertificate(X509Certificate certificate, List<X509Certificate> certificates)
    {

        for (X509Certificate childCertificate : certificates)
        {

            Principal subject = certificate.getSubjectDN();
            Principal issuer = childCertificate.getIssuerDN();

            if (issuer.equals(subject) && !childCertificate.equals(certificate))
            {
                return childCertificate;
            }
        }

        return null;
    }

    /**
     * Matches by subject name only, so a self-issued certificate can match itself.
     */
    private X509Certificate findParentCertificate(X509Certificate certificate, List<X509Certificate> certificates)
    {

        for (X509Certificate parentCertificate : certificates)
        {

            Principal subject = parentCertificate.getSubjectDN();
            Principal issuer = certificate.getIssuerDN();

            if (subject.equals(issuer))
            {
                return parentCertificate;
            }
        }

        return null;
    }

    /**
     * Fills the array from the end: the top certificate goes last and each certificate it issued
     * goes one slot earlier. For [root, intermediate, server] with a self-issued root, root lands
     * at index 2, intermediate at 1 and server at 0. Slots stay null if the names do not link
     * every certificate.
     */
    private X509Certificate[] buildChain(X509Certificate[] certificates)
    {

        X509Certificate[] orderedCertificates = new X509Certificate[certificates.length];
        List<X509Certificate> unordered = Arrays.asList(certificates);

        int position = orderedCertificates.length - 1;

        X509Certificate leaf = findLeafCertificate(unordered);
        orderedCertificates[position] = leaf;

        X509Certificate child = leaf;

        // The child lookup runs before the position check, so at position 0 a found child is
        // dropped rather than written out of range.
        while ((child = findChildCertificate(child, unordered)) != null && position > 0)
        {
            orderedCertificates[--position] = child;
        }

        return orderedCertificates;
    }

    private boolean isTrustedByKeyStore(X509Certificate certificate) throws KeyStoreException
    {
        // getCertificateAlias returns null when no entry matches the certificate.
        return keyStore.getCertificateAlias(certificate) != null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (trustManagers != null)
        {
            for (TrustManager trustManager : trustManagers)
            {
                ((X509TrustManager) trustManager).checkClientTrusted(chain, authType);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {

        return new X509Certificate[0];
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        try
        {
            for (TrustManager trustManager : trustManagers)
            {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        }
        catch (CertificateException e)
        {
            try {

                // For the ordered example above, rebuilding gives the same array, so the recursive
                // check falls through to the key store test instead of recursing again.
                X509Certificate[] orderedChain = buildChain(chain);

                if (!Arrays.equals(chain, orderedChain))
                {
                    checkServerTrusted(orderedChain, authType);
                    return;
                }
                if (chain.length > 0 && isTrustedByKeyStore(chain[0]))
                {
                    return;
                }

                // This throw is caught by the handler below, which prints it and rethrows the
                // original exception.
                throw e;

            } catch (Exception e1)
            {
                e1.printStackTrace();
                throw e;
            }
        }
    }

    public TrustManager[] getTrustManagers()
    {
        return trustManagers;
    }
}
