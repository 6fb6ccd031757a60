/*
 * Encrypts and decrypts stored files as streams. encryptOutputStream writes a header in the clear,
 * made of the magic bytes and then a fresh random IV, and wraps the rest of the stream in an AES
 * cipher stream. decryptInputStream reads that header back in the same order, rebuilds the cipher
 * from it and wraps the remaining bytes; a stream without the header is handed back unchanged.
 * Both use one AES key, which getKey derives once and keeps in a static field for the life of the
 * process.
 */
package com.zenratra.keosklib.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the files stored on the device (magazine content, article images).
 *
 * Format of an encrypted file: the magic bytes, a random 16 byte IV, then the content encrypted
 * with AES/CBC/PKCS5Padding. The AES key is the SHA-256 hash of Util.getTheKey().
 * Files without the magic bytes are plain files and are read as they are.
 */
public class Encryption {

    private static final String LOG_TAG = Encryption.class.getSimpleName();
    private static final byte[] MAGIC = {'Z', 'K', 'E', 'N', 'C', '1'};
    private static final int IV_LENGTH = 16;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static SecretKeySpec sKey;

    /**
     * Synchronized so that threads calling at the same time derive the key only once. The SHA-256
     * digest is 32 bytes, so the key is an AES-256 key.
     */
    private static synchronized SecretKeySpec getKey() throws GeneralSecurityException, IOException {
        if (sKey == null) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = digest.digest(Util.getTheKey().getBytes("UTF-8"));
            sKey = new SecretKeySpec(keyBytes, "AES");
        }
        return sKey;
    }

    /**
     * Wraps the output stream so that everything written to it is stored encrypted. Closing the
     * returned stream closes the given one.
     */
    public static OutputStream encryptOutputStream(OutputStream outputStream) throws IOException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The cipher is set up before anything is written. If setup fails, the output stream
            // is left untouched and the caller gets an IOException.
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            outputStream.write(MAGIC);
            outputStream.write(iv);
            return new CipherOutputStream(outputStream, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException("encryption not available: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a stream that reads the decrypted content of a stream written through
     * encryptOutputStream; a plain (not encrypted) stream is returned readable as it is.
     * Returns null if the stream is null or cannot be read.
     */
    public static InputStream decryptInputStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            BufferedInputStream in = new BufferedInputStream(inputStream);
            // The mark lets a stream without the header be rewound to its first byte. Only
            // MAGIC.length bytes are read before reset, so that limit is enough.
            in.mark(MAGIC.length);
            byte[] header = new byte[MAGIC.length];
            int read = readFully(in, header);
            // A file shorter than the magic bytes, for example 3 bytes long, also counts as plain
            // and is returned from its start.
            if (read < MAGIC.length || !Arrays.equals(header, MAGIC)) {
                in.reset();
                return in;
            }
            byte[] iv = new byte[IV_LENGTH];
            if (readFully(in, iv) < IV_LENGTH) {
                Log.w(LOG_TAG, "encrypted stream is truncated");
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(iv));
            return new CipherInputStream(in, cipher);
        } catch (IOException e) {
            Log.w(LOG_TAG, "cannot read stream: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            Log.w(LOG_TAG, "cannot decrypt stream: " + e.getMessage());
        }
        return null;
    }

    /**
     * Loops because read may return fewer bytes than asked for. The result is less than
     * buffer.length only when the stream ends first.
     */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int len = in.read(buffer, total, buffer.length - total);
            if (len == -1) {
                break;
            }
            total += len;
        }
        return total;
    }
}
