/*
 * Runs the library end to end as a caller would. It creates USCryptoManager and prints its state,
 * then hashes a UTF-8 message with SHA256. It encrypts and decrypts the message under a generated
 * 128-bit ARIA key in CBC with PKCS5 padding, and signs and verifies it with a 2048-bit RSA key
 * under PSS. Last, two parties agree an ECDH secret. Every result is printed as hex, so the
 * decrypted text and the two ECDH secrets can be compared by eye.
 */
import com.fendetra.uscrypto.USCryptoManager;
import com.fendetra.uscrypto.USCryptoStatus;
import com.fendetra.uscrypto.USCrypto_HashAlgorithm;
import com.fendetra.uscrypto.USCrypto_KeyAgreement;
import com.fendetra.uscrypto.USCrypto_KeyGenerator;
import com.fendetra.uscrypto.USCrypto_Signature;
import com.fendetra.uscrypto.USCrypto_SymmAlgorithm;
import com.fendetra.uscrypto.asymm.KeyPair;
import com.fendetra.uscrypto.asymm.USRSAPrivateCrtKey;
import com.fendetra.uscrypto.asymm.USRSAPublicKey;
import com.fendetra.uscrypto.params.ECDHParameters;
import com.fendetra.uscrypto.params.ECDHPrivateKeyParam;
import com.fendetra.uscrypto.params.ECDHPublicKeyParam;
import com.fendetra.uscrypto.symm.SecretKey;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.nio.charset.StandardCharsets;

/**
 * What a user of the library does: start the module, hash, encrypt, sign and agree a key.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		new USCryptoManager();	// runs the power-on self-test
		System.out.println("State       : " + USCryptoStatus.getStateMsg(USCryptoManager.getStatus()));

		byte[] text = "Hello, USCryptoJLib".getBytes(StandardCharsets.UTF_8);

		USCrypto_HashAlgorithm sha256 = new USCrypto_HashAlgorithm("SHA256");
		sha256.update(text);
		System.out.println("SHA256      : " + USCryptoUtil.byte2Hex(sha256.digest()));

		// generateKey(128) gives a 16-byte key and an IV. The same key and IV feed both init
		// calls, so decryption undoes encryption.
		SecretKey key = new USCrypto_KeyGenerator("ARIA").generateKey(128);
		USCrypto_SymmAlgorithm aria = new USCrypto_SymmAlgorithm("ARIA", "CBC", "PKCS5");
		aria.init(true, key.getSymmkey(), key.getSymmIV());
		// The clone keeps text as it was for the signing steps, whatever doFinal does with its
		// argument.
		byte[] encrypted = aria.doFinal(text.clone());
		// Re-initialised with false to decrypt. encrypted is cloned so its bytes are still intact
		// for printing.
		aria.init(false, key.getSymmkey(), key.getSymmIV());
		byte[] decrypted = aria.doFinal(encrypted.clone());
		System.out.println("ARIA-128 CBC: " + USCryptoUtil.byte2Hex(encrypted));
		System.out.println("Decrypted   : " + new String(decrypted, StandardCharsets.UTF_8));

		// a key object serves one operation, so each is read from the key pair's bytes
		KeyPair rsa = new USCrypto_KeyGenerator("RSA").generateKeyPair(2048);
		USCrypto_Signature signer = new USCrypto_Signature("RSA", "SHA256", "PSS");
		// The mode comes from the instance's Sign field, and the private key is read from the
		// pair's encoded private bytes.
		signer.init(signer.Sign, new USRSAPrivateCrtKey(rsa.getPrivatekeyValue()));
		signer.update(text.clone());
		byte[] signature = signer.sign();
		USCrypto_Signature verifier = new USCrypto_Signature("RSA", "SHA256", "PSS");
		// The verifier needs a separate object in Verify mode, with the public key read from the
		// pair's encoded public bytes.
		verifier.init(verifier.Verify, new USRSAPublicKey(rsa.getPublickeyValue()));
		verifier.update(text.clone());
		System.out.println("RSA-PSS     : " + USCryptoUtil.byte2Hex(signature));
		// verify gets a clone, so signature stays as printed; it prints true when the signature
		// matches the updated text.
		System.out.println("Verified    : " + verifier.verify(signature.clone()));

		USCrypto_KeyAgreement alice = new USCrypto_KeyAgreement();
		USCrypto_KeyAgreement bob = new USCrypto_KeyAgreement();
		// Each party draws its own private scalar, then derives its public point from getD() under
		// the same default parameters.
		ECDHPrivateKeyParam alicePrivate = alice.ecdhCalculatePrivate(new ECDHParameters());
		ECDHPrivateKeyParam bobPrivate = bob.ecdhCalculatePrivate(new ECDHParameters());
		ECDHPublicKeyParam alicePublic = alice.ecdhCalculatePublic(new ECDHParameters(), alicePrivate.getD());
		ECDHPublicKeyParam bobPublic = bob.ecdhCalculatePublic(new ECDHParameters(), bobPrivate.getD());
		// Each side combines its own private key with the other side's public point, so both
		// should reach the same secret and the two printed lines should match.
		alice.generateSecurekey(alicePrivate, bobPublic);
		bob.generateSecurekey(bobPrivate, alicePublic);
		// getXYLength sizes the buffer that getXY fills; KeyAgreementTest shows this is the
		// 33-byte compressed point.
		byte[] aliceSecret = new byte[alice.getXYLength()], bobSecret = new byte[bob.getXYLength()];
		alice.getXY(aliceSecret);
		bob.getXY(bobSecret);
		System.out.println("ECDH Alice  : " + USCryptoUtil.byte2Hex(aliceSecret));
		System.out.println("ECDH Bob    : " + USCryptoUtil.byte2Hex(bobSecret));
	}
}
