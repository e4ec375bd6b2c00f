package com.bradavex.sync.space.stubs;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in (stubs/): the key handling of the SyncSpace server replacement. The server issued each
 * account's key material, so it can read stored content (for OCR) and write documents the client
 * can read. Key: SHA-256 of password then salt, AES-256-GCM with a 128-bit tag and a 12-byte IV
 * (a chunk's IV length is the server's encryption.iv.length setting).
 * A chunk is metadata ("CTDC", version 1, index, count, plain length), IV, then ciphertext, with
 * the metadata as AAD; a legacy file is "CTDE", version 1, IV, then ciphertext.
 */
final class StubCrypto {
    static final String CHUNK_MAGIC = "CTDC";
    static final int METADATA_LENGTH = 4 + 1 + 3 * Integer.BYTES;
    static final int IV_LENGTH = 12;
    private static final byte[] ENVELOPE_MAGIC = "CTDE".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private StubCrypto() {
    }

    static byte[] decryptChunk(byte[] chunk, int ivLength, String password, String salt) throws Exception {
        byte[] metadata = Arrays.copyOfRange(chunk, 0, METADATA_LENGTH);
        return decrypt(Arrays.copyOfRange(chunk, METADATA_LENGTH, chunk.length), ivLength, password, salt, metadata);
    }

    static byte[] encryptChunk(byte[] plain, int index, int count, int ivLength, String password, String salt) throws Exception {
        byte[] metadata = ByteBuffer.allocate(METADATA_LENGTH)
                .put(CHUNK_MAGIC.getBytes(StandardCharsets.US_ASCII))
                .put((byte) 1)
                .putInt(index)
                .putInt(count)
                .putInt(plain.length)
                .array();
        byte[] payload = encrypt(plain, ivLength, password, salt, metadata);
        return ByteBuffer.allocate(metadata.length + payload.length).put(metadata).put(payload).array();
    }

    static byte[] decryptEnvelope(byte[] envelope, String password, String salt) throws Exception {
        if (envelope.length <= ENVELOPE_MAGIC.length + 1
                || !Arrays.equals(Arrays.copyOf(envelope, ENVELOPE_MAGIC.length), ENVELOPE_MAGIC)
                || envelope[ENVELOPE_MAGIC.length] != 1) {
            throw new IllegalArgumentException("Not an encrypted file envelope.");
        }
        return decrypt(Arrays.copyOfRange(envelope, ENVELOPE_MAGIC.length + 1, envelope.length), IV_LENGTH, password, salt, null);
    }

    private static byte[] encrypt(byte[] plain, int ivLength, String password, String salt, byte[] aad) throws Exception {
        byte[] iv = new byte[ivLength];
        RANDOM.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iv);
        cipher.updateAAD(aad);
        byte[] cipherText = cipher.doFinal(plain);
        return ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
    }

    private static byte[] decrypt(byte[] payload, int ivLength, String password, String salt, byte[] aad) throws Exception {
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, salt, Arrays.copyOf(payload, ivLength));
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(payload, ivLength, payload.length - ivLength);
    }

    private static Cipher cipher(int mode, String password, String salt, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest((password + salt).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
