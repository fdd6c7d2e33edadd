/*
 * Checks that seal2 produces a sealed box a recipient opens with only its private key, and that a
 * key of wrong length is refused.
 */
package ch.dallarix.registration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.codahale.xsalsa20poly1305.Keys;
import com.codahale.xsalsa20poly1305.SecretBox;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.junit.jupiter.api.Test;

class SealedBoxEncryptorTest {

	@Test
	void recipientOpensSealedPayload() throws Exception {
		byte[] recipientPrivate = Keys.generatePrivateKey();
		byte[] recipientPublic = Keys.generatePublicKey(recipientPrivate);
		byte[] payload = "{\"action\":\"activate\"}".getBytes(StandardCharsets.UTF_8);

		byte[] sealed = SealedBoxEncryptor.seal2(payload, recipientPublic);
		// The result is a 32-byte ephemeral public key followed by the box, whose 16-byte tag
		// precedes the payload, giving 48 extra bytes.
		assertEquals(48 + payload.length, sealed.length);

		byte[] ephemeralPublic = Arrays.copyOf(sealed, 32);
		// The nonce is not sent; it is the 24-byte Blake2b hash of the ephemeral and recipient
		// public keys, which the recipient recomputes here.
		Blake2bDigest digest = new Blake2bDigest(192);
		digest.update(ephemeralPublic, 0, 32);
		digest.update(recipientPublic, 0, 32);
		byte[] nonce = new byte[24];
		digest.doFinal(nonce, 0);
		byte[] opened = new SecretBox(ephemeralPublic, recipientPrivate)
				.open(nonce, Arrays.copyOfRange(sealed, 32, sealed.length)).orElseThrow();
		assertArrayEquals(payload, opened);
	}

	@Test
	void keyOfOtherLengthIsRefused() {
		// A 31-byte recipient key must raise GeneralSecurityException.
		assertThrows(GeneralSecurityException.class, () -> SealedBoxEncryptor.seal2(new byte[1], new byte[31]));
	}
}
