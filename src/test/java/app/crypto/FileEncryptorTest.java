/*
 * Round-trips voicemail audio through FileEncryptor, which writes an encrypted copy under a string
 * key and reads it back into a plain file. encryptFile returns the bytes it wrote, which equal the
 * encrypted file's length. decryptFile returns the count of restored bytes, and 0 when the key
 * differs, the input is too short or a stored byte was altered.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileEncryptorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encryptedVoicemailDecryptsBackWithTheSameKey() throws Exception {
        byte[] audio = new byte[20000];
        for (int i = 0; i < audio.length; i++) {
            // i * 31 cast to byte gives a varying pattern, so a wrong byte at any offset shows.
            // For example, i = 9 gives 279, which is stored as 23.
            audio[i] = (byte) (i * 31);
        }
        File plain = folder.newFile("Voicemail_AMR_1.AMR");
        Files.write(plain.toPath(), audio);
        File enc = new File(folder.getRoot(), "ENC_Voicemail_AMR_1.AMR");
        File dec = new File(folder.getRoot(), "DEC_Voicemail_AMR_1.AMR");

        int written = new FileEncryptor("api-key").encryptFile(plain.getPath(), enc.getPath());
        assertTrue(written > 1);
        assertEquals(enc.length(), written);
        // copyOf trims or zero-pads the encrypted bytes to the audio's length so the two arrays
        // compare at equal size. The leading bytes must not equal the plain audio.
        assertFalse(Arrays.equals(audio, Arrays.copyOf(Files.readAllBytes(enc.toPath()), audio.length)));

        int restored = new FileEncryptor("api-key").decryptFile(enc.getPath(), dec.getPath());
        assertEquals(audio.length, restored);
        assertArrayEquals(audio, Files.readAllBytes(dec.toPath()));
    }

    @Test
    public void anotherKeyOrAShortFileDecryptsToNothing() throws Exception {
        File plain = folder.newFile("a.amr");
        byte[] voice = "#!AMR\nvoice".getBytes("UTF-8");
        Files.write(plain.toPath(), voice);
        File enc = new File(folder.getRoot(), "ENC_a.amr");
        new FileEncryptor("api-key").encryptFile(plain.getPath(), enc.getPath());

        File dec = new File(folder.getRoot(), "DEC_a.amr");
        // A file encrypted under one key yields 0 restored bytes under another key.
        assertEquals(0, new FileEncryptor("other-key").decryptFile(enc.getPath(), dec.getPath()));

        File tooShort = folder.newFile("short.amr");
        // Three bytes are too few for decryptFile to treat as an encrypted file, so it returns 0.
        Files.write(tooShort.toPath(), new byte[] {1, 2, 3});
        assertEquals(0, new FileEncryptor("api-key").decryptFile(tooShort.getPath(),
                new File(folder.getRoot(), "DEC_short.amr").getPath()));
    }

    @Test
    public void aVoicemailChangedOnDiskDecryptsToNothing() throws Exception {
        File plain = folder.newFile("Voicemail_AMR_2.AMR");
        Files.write(plain.toPath(), new byte[20000]);
        File enc = new File(folder.getRoot(), "ENC_Voicemail_AMR_2.AMR");
        new FileEncryptor("api-key").encryptFile(plain.getPath(), enc.getPath());
        byte[] stored = Files.readAllBytes(enc.toPath());
        // Flipping the lowest bit of a single stored byte is enough for decryption to refuse the
        // whole file.
        stored[100] ^= 1;
        Files.write(enc.toPath(), stored);

        File dec = new File(folder.getRoot(), "DEC_Voicemail_AMR_2.AMR");
        assertEquals(0, new FileEncryptor("api-key").decryptFile(enc.getPath(), dec.getPath()));
        // File.length is 0 both for an empty file and for one never created, so either way no
        // partly decrypted audio was kept.
        assertEquals(0, dec.length());
    }
}
