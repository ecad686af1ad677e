/*
 * Moves data into app-private storage in two ways: base64 text is decoded line by line into a file
 * under the data directory, and a bundled asset is decrypted with AES/CBC into the files
 * directory. For an asset, moveAssetToInternalStorage opens it, wraps it with decryptStream and
 * drains the result to disk through copyFile, so the bytes are decrypted while copyFile reads
 * them. I/O and cipher setup failures come back as return values (an empty path, null or false)
 * rather than as exceptions. Both locations are resolved from the context that MyIDsApplication
 * supplies.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.sydera.myids.app.MyIDsApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.log.SecureLog;

public class FileManager {

    public static final String TAG = "FileManager";


    /**
     * These are implemented in native code. decryptStream encodes methodOne's string as UTF-8 for
     * the AES key and methodTwo's string for the IV, and moveAssetToInternalStorage calls all
     * three when it builds its arguments.
     */
    public static native String methodOne();

    public static native byte[] methodThree();

    public static native String methodTwo();


    /**
     * Writes the decoded bytes to the app data directory and returns that path. Returns "" when
     * the output file cannot be opened or a read or write failure occurs after opening.
     */
    public static String base64DecodeStreamToFile(InputStream stream, String outputFileName)
    {
        String outputFilePath = "";
        String line;

        // No charset is given, so the platform default is used, which is UTF-8 on Android; base64
        // text is plain ASCII and reads the same either way.
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader br = new BufferedReader(isr);


        FileOutputStream fos = null;

        outputFilePath = getDataDirPath(outputFileName);
        fos = openFileOutputStream(outputFilePath);

        if (fos != null)
        {
            try
            {
                do
                {
                   // Each line is decoded on its own, so every line must hold only complete base64
                   // groups; for example, "SGVs" followed by "bG8=" writes "Hel" and then "lo".
                   // Text that is not valid base64 makes Base64.decode throw
                   // IllegalArgumentException, which the IOException handler below does not catch.
                   line = br.readLine();
                   if(line!= null) {
                       fos.write(Base64.decode(line.getBytes(), Base64.NO_WRAP));
                   }
                }  while (line!=null);

                fos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A failure partway through leaves the bytes already written in the file, but the
                // empty result tells the caller to treat the decode as failed.
                outputFilePath = "";
            }
            finally
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            SecureLog.warn(TAG,"base64DecodeStreamToFile() - Failed to open File Output Stream: " + outputFilePath);
            outputFilePath = "";
        }

        return outputFilePath;
    }

    /**
     * The string goes through the stream path, so its line breaks split the decoding in the same
     * way as a stream's.
     */
    public static String base64DecodeStringToFile(String inputBase64Str, String outputFileName)
    {
        InputStream is = new ByteArrayInputStream(inputBase64Str.getBytes(Charset.forName("UTF-8")));
        return base64DecodeStreamToFile(is, outputFileName);
    }


    /**
     * Copies in 1024-byte chunks until read returns -1 and leaves the input stream open, so the
     * caller must close it. Returns false on any IOException, including failure to create the
     * output file, and a partial file may remain.
     */
    public static boolean copyFile(InputStream in, String outputFilePath)
    {
        boolean success = true;
        OutputStream out = null;

        try
        {
            byte[] buf = new byte[1024];
            int len;
            // This creates the file or truncates an existing one, so a copy replaces earlier
            // content rather than appending to it.
            out = new FileOutputStream(outputFilePath);
            while ((len = in.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }
            out.close();
        }
        catch (IOException e)
        {
            SecureLog.warn(TAG,"copyFile() - Exception: " + e.toString());
            success = false;
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    SecureLog.error(TAG,e.getMessage());
                }
            }
        }

        return success;
    }

    /**
     * Joins the app's data directory and the name with "/", e.g. "<dataDir>/out.bin". The name is
     * not checked, so a name that contains "/" needs its subfolder to exist already.
     */
    public static String getDataDirPath(String outputFileName)
    {
        Context appContext = MyIDsApplication.getContext();
        final String dataDir = appContext.getApplicationInfo().dataDir;
        return dataDir +"/"+outputFileName;
    }

    /**
     * Decrypts the named asset into getFilesDir() under the same name. Returns null if the asset
     * cannot be opened, the cipher cannot be set up or the copy fails.
     */
    public static String moveAssetToInternalStorage(String assetFileName )
    {
        Context appContext = MyIDsApplication.getContext();

        // This targets getFilesDir(), the "files" folder inside the data directory, not the data
        // directory itself that getDataDirPath uses.
        final String filesPath = appContext.getFilesDir().getAbsolutePath();
        String outputFilePath = filesPath+"/"+assetFileName;
        InputStream is;
        AssetManager assetManager = appContext.getAssets();

        try
        {
            is = assetManager.open(assetFileName);
            // decryptStream only sets up the cipher, so a decryption failure can appear only while
            // copyFile reads the stream.
            InputStream decryptedInputStream = decryptStream(is, methodThree(), methodTwo(), methodOne());
            if (decryptedInputStream == null || !copyFile(decryptedInputStream, outputFilePath))
            {
                outputFilePath = null;
            }
            // This line runs after both copy outcomes, because copyFile reports failure through
            // its return value rather than by throwing.
            is.close();
        }
        catch (IOException e)
        {
            SecureLog.warn(TAG,"moveAssetToInternalStorage() - Error opening asset: " + assetFileName + "   Exception: " + e.toString());
            outputFilePath = null;
        }

        return outputFilePath;
    }

    public static FileInputStream openFileInputStream(String filePath)
    {
        FileInputStream retVal = null;

        try
        {
            retVal = new FileInputStream(filePath);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Returns null when the file cannot be created or opened, and base64DecodeStreamToFile checks
     * for that.
     */
    private static FileOutputStream openFileOutputStream(String filePath)
    {
        FileOutputStream retVal = null;

        try
        {
            retVal = new FileOutputStream(filePath);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        return retVal;
    }

    // The key and IV are always taken from the native methods; the passed-in values are not used.
    public static InputStream decryptStream (InputStream encryptedInputStream, byte[] seedBytes, String iv, String key) throws FileNotFoundException
    {
        InputStream retVal = null;
        try
        {
            // AES keys must be 16, 24 or 32 bytes, so the UTF-8 form of methodOne's string needs
            // one of those lengths. Any other length makes init throw InvalidKeyException, and the
            // method then returns null.
            SecretKeySpec secretKeySpec = new SecretKeySpec(methodOne().getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // CBC needs a 16-byte IV. An IV of any other length makes init throw
            // InvalidAlgorithmParameterException, which also ends in a null result.
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(methodTwo().getBytes("UTF-8")));
            retVal = new CipherInputStream(encryptedInputStream, cipher);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // Null means the cipher could not be set up. The stream passed in is not closed in that
        // case, so the caller still owns it.
        return retVal;
    }
}
