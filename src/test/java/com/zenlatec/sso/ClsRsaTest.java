/*
 * Unit tests for ClsRsa that need no server. They check that a second instance given the int array
 * from generateKey decodes the cipher, that reCrypt with the two array entries returns the
 * original character, that insertDb returns false when naming cannot start, and that Isprime
 * rejects 1 and composites.
 */
package com.zenlatec.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import javax.naming.Context;

import org.junit.Test;

public class ClsRsaTest {

	//加密後 以回傳的金鑰解密
	@Test
	public void encryptsAndDecryptsUserIds() {
		for (String userID : new String[] { "alice", "bob", "A123456789" }) {
			// The key is built from the Base64 form of the ID, so the decoded result is compared
			// with that encoded text.
			String plainText = Base64.getEncoder().encodeToString(userID.getBytes());
			ClsRsa portal = new ClsRsa();
			int[] rsaKey = portal.generateKey(plainText);
			String cipher = portal.getStrlLngEncrypted();
			ClsRsa target = new ClsRsa();
			target.setRsaKey(rsaKey);
			assertEquals(plainText, target.DecodePass(cipher));
			// The same instance must rebuild the identical cipher from the same text.
			assertEquals(cipher, portal.Crypt(plainText));
		}
	}

	//公鑰加密, 密鑰解回
	@Test
	public void reCryptUndoesWithPrivateKey() {
		for (int i = 0; i < 20; i++) {
			ClsRsa rsa = new ClsRsa();
			int[] rsaKey = rsa.generateKey("YWxpY2U=");
			assertEquals('Y', rsa.reCrypt(rsa.reCrypt('Y', rsaKey[0]), rsaKey[1]));
		}
	}

	//無法連接資料庫時 回報失敗
	@Test
	public void insertDbFailsWithoutNaming() {
		// An unloadable factory class name makes creating an InitialContext fail, and insertDb
		// must report that as false.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "none");
		try {
			assertFalse(new ClsRsa().insertDb("0000"));
		} finally {
			// The property is cleared in finally so later tests in the same JVM get normal naming.
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
	}

	//判斷是否是質數
	@Test
	public void isprime() {
		ClsRsa rsa = new ClsRsa();
		assertFalse(rsa.Isprime(1));
		assertFalse(rsa.Isprime(4));
		assertFalse(rsa.Isprime(91));
		assertTrue(rsa.Isprime(97));
	}
}
