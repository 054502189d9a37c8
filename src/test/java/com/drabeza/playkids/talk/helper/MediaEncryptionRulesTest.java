/*
 * Round-trips one plaintext file through PKTEncryptionHelper: encrypting it under a key, checking
 * that the stored bytes do not contain the text, decrypting both the file and a stream of the same
 * bytes, and expecting an exception with a different key.
 */
package com.drabeza.playkids.talk.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/** Media at rest: files are encrypted under key + "-" + the version identifier and read back only with the same key. */
@RunWith(RobolectricTestRunner.class)
public class MediaEncryptionRulesTest {

    @Test
    public void aFileComesBackOnlyWithTheKeyItWasEncryptedWith() throws Exception {
        byte[] voice = "a voice message".getBytes(StandardCharsets.UTF_8);
        // Written to the app's files directory in the Robolectric sandbox.
        File plain = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice.m4a");
        FileUtils.writeByteArrayToFile(plain, voice);

        // The returned path is the encrypted file, which both the check and the decryptions below
        // read.
        String encrypted = PKTEncryptionHelper.encryptFileUsingPassword(plain.getAbsolutePath(), "mum-kid");
        byte[] stored = FileUtils.readFileToByteArray(new File(encrypted));
        // ISO_8859_1 maps every byte to exactly one char, so any byte sequence converts and
        // contains acts as a byte search.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("voice message"));

        String decrypted = PKTEncryptionHelper.decryptFileUsingPassword(encrypted, "mum-kid");
        assertArrayEquals(voice, FileUtils.readFileToByteArray(new File(decrypted)));
        // Decrypting the stored bytes as a stream gives the same plaintext, so the file and stream
        // forms read one format.
        assertArrayEquals(voice, PKTEncryptionHelper.decryptStreamUsingPassword(new ByteArrayInputStream(stored), "mum-kid"));

        // Any Exception counts as rejection; fail() throws an AssertionError, which is an Error
        // and so is not swallowed by this catch.
        try {
            PKTEncryptionHelper.decryptFileUsingPassword(encrypted, "kid-mum");
            fail("decrypted with the wrong key");
        } catch (Exception expected) {
        }
    }
}
