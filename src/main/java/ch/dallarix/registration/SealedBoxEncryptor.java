/*
 * Encrypts a payload for a 32-byte X25519 public key using a fresh ephemeral key pair, with the
 * nonce derived from both public keys. The output is the ephemeral public key followed by the
 * XSalsa20-Poly1305 box.
 */
package ch.dallarix.registration;

import com.codahale.xsalsa20poly1305.Keys;
import com.codahale.xsalsa20poly1305.SecretBox;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.Blake2bDigest;

/**
 * Minimal sealed-box style encryptor:
 * - ephemeral X25519 keypair
 * - nonce: BLAKE2b-192(ephemeral_pk || recipient_pk)
 * - box: XSalsa20-Poly1305 via XSalsa20-Poly1305 X25519 Java library
 *
 * Output format: [32 bytes ephemeral_pk] || [box]
 */
public final class SealedBoxEncryptor {
    private SealedBoxEncryptor() {
    }

    private static final int PUBLIC_KEY_LENGTH = 32;
    private static final int NONCE_LENGTH = 24;
    private static final int HEADER_LENGTH = 48; // ephemeral public key (32) + MAC (16)

    /**
     * Encrypts the payload to be decrypted by the owner of recipientPublicKey.
     *
     * @param payload            Arbitrary byte array (will be encrypted).
     * @param recipientPublicKey 32-byte X25519 public key.
     * @return Output as [32 bytes ephemeral_pk] || [Box], ready for Base64-encoding etc.
     * @throws GeneralSecurityException if parameters are invalid or encryption fails.
     */
    public static byte[] seal2(byte[] payload, byte[] recipientPublicKey) throws GeneralSecurityException {
        // Checked before any key generation, so a wrong-length key fails without doing work.
        if (recipientPublicKey == null || recipientPublicKey.length != PUBLIC_KEY_LENGTH) {
            throw new GeneralSecurityException("Invalid public key length.");
        }

        byte[] ephemeralPrivateKey = Keys.generatePrivateKey();
        byte[] ephemeralPublicKey = Keys.generatePublicKey(ephemeralPrivateKey);
        // The nonce depends only on the two public keys, and the ephemeral one travels in the
        // output header, so the recipient can recompute it.
        byte[] nonce = computeNonce(ephemeralPublicKey, recipientPublicKey);
        SecretBox box = new SecretBox(recipientPublicKey, ephemeralPrivateKey);
        byte[] ciphertext = box.seal(nonce, payload);

        // Check that the ciphertext has the expected length (payload+16)
        if (ciphertext == null || ciphertext.length != payload.length + 16) {
            throw new GeneralSecurityException("Sealed-box encryption failed.");
        }

        // The size is 48 plus the payload length. For a 100-byte payload the box is 116 bytes and
        // the result is 32 + 116 = 148.
        byte[] result = new byte[HEADER_LENGTH + payload.length];
        System.arraycopy(ephemeralPublicKey, 0, result, 0, PUBLIC_KEY_LENGTH);
        System.arraycopy(ciphertext, 0, result, PUBLIC_KEY_LENGTH, ciphertext.length);

        // Clears the ephemeral private key once the box is built; it is not needed afterwards.
        Arrays.fill(ephemeralPrivateKey, (byte) 0);
        return result;
    }

    /**
     * Derives the nonce.
     * nonce = BLAKE2b-192(ephemeral_pk || recipient_pk)
     */
    private static byte[] computeNonce(byte[] ephemeralPublicKey, byte[] recipientPublicKey) {
        // Produces a 24-byte digest, the nonce length XSalsa20 requires.
        Blake2bDigest digest = new Blake2bDigest(NONCE_LENGTH * 8); // 192 bits
        digest.update(ephemeralPublicKey, 0, ephemeralPublicKey.length);
        digest.update(recipientPublicKey, 0, recipientPublicKey.length);

        byte[] nonce = new byte[NONCE_LENGTH];
        digest.doFinal(nonce, 0);
        return nonce;
    }
}
