/*
 * FileEncryptor hashes the key text once in the constructor and keeps the resulting AES key, which
 * both public calls share. encryptFile writes a fresh IV to the target and then streams the source
 * through transform. decryptFile reads that IV back from the head of the source and streams the
 * rest through transform. transform is the only code that touches the cipher data, and its 0
 * result on a failed tag check is what decryptFile acts on.
 */
package app.crypto;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts whole files with AES-GCM under a key derived from the given key text. The
 * encrypted file starts with the random IV, followed by the cipher text and its tag. Both calls
 * return the number of bytes written to the target file; decryptFile returns 0 when the source
 * can't be decrypted with this key or has been changed.
 */
public class FileEncryptor {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Twelve bytes is the usual GCM nonce length; encryptFile writes exactly this many bytes and
     * decryptFile reads exactly this many back, so the two lengths must stay equal.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The 128-bit tag is appended by doFinal, so an encrypted file is 12 + n + 16 bytes: a
     * 100-byte source becomes a 128-byte target.
     */
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;

    public FileEncryptor(String keyText) {
        SecretKeySpec spec;
        try {
            // SHA-256 always yields 32 bytes, so key text of any length gives an AES-256 key; a
            // null key text is hashed as the empty string rather than failing.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((keyText == null ? "" : keyText).getBytes(StandardCharsets.UTF_8));
            spec = new SecretKeySpec(digest, "AES");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        this.key = spec;
    }

    public int encryptFile(String source, String target)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV is drawn on every call, because reusing an IV under the same GCM key
        // breaks the cipher's guarantees.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            out.write(iv);
            // The returned count includes the IV, matching the size of the target file.
            return IV_LENGTH + transform(cipher, in, out);
        }
    }

    public int decryptFile(String source, String target)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IOException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        try (InputStream in = new FileInputStream(source)) {
            byte[] iv = new byte[IV_LENGTH];
            // A source shorter than the IV returns 0 before the target is ever opened.
            if (in.read(iv) != IV_LENGTH) {
                return 0;
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
            int written;
            try (OutputStream out = new FileOutputStream(target)) {
                written = transform(cipher, in, out);
            }
            // transform returns 0 when the tag check fails, and any bytes it had already written
            // are still in the target; reopening the file for writing truncates it, so no
            // unauthenticated plaintext is left behind.
            if (written == 0) {
                new FileOutputStream(target).close();
            }
            return written;
        }
    }

    /**
     * Streams in through the cipher into out; 0 when the tag doesn't check.
     */
    private static int transform(Cipher cipher, InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int written = 0;
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                // update may return null or an empty array while the cipher buffers input, so only
                // real output is counted.
                byte[] chunk = cipher.update(buffer, 0, read);
                if (chunk != null) {
                    out.write(chunk);
                    written += chunk.length;
                }
            }
            // On decryption doFinal verifies the tag and throws AEADBadTagException, a
            // GeneralSecurityException, on mismatch; on encryption it emits the remaining bytes
            // and the tag.
            byte[] last = cipher.doFinal();
            out.write(last);
            return written + last.length;
        } catch (GeneralSecurityException e) {
            return 0;
        }
    }
}
