/*
 * Generates a small RSA-style key triple. It encrypts a string character by character into
 * four-digit hex blocks and decrypts such blocks. It stores a key triple in a database under a
 * random serial number, and fetches a triple by serial number over HTTP to decode a user id.
 * generateKey must run before Crypt, TestCrypt or insertDb, because it fills rsaKey and the glo
 * fields those methods read; decodeUserID fills rsaKey from the HTTP reply instead. The publicKey,
 * privateKey and modulus fields are overwritten by Crypt, DecodePass, Euler and generateKey, and
 * insertDb writes whatever they hold at that moment.
 */
package com.zenlatec.sso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import java.util.Base64;

public class ClsRsa {
	private int publicKey;
	private int privateKey;
	private int modulus;
	private String strlLngEncrypted;
	private int gloPubK;
	private int gloPriK;
	private int gloMou;
	private int sn;
	/**
	 * Holds public key, private key and modulus in that order; Crypt and DecodePass read it,
	 * generateKey and decodeUserID fill it, and setRsaKey replaces the array itself.
	 */
	private int rsaKey[] = new int[3];

	/**
	 * RSA 加密
	 */
	public String Crypt(String plainText) {
		publicKey = rsaKey[0];
		privateKey = rsaKey[1];
		modulus = rsaKey[2];
		int Encode = 0, lLngIndex = 0, lLngMaxIndex = 0;
		int lBytAscii = 0, lLngEncrypted = 0;
		strlLngEncrypted = "";
		String strEncode = "";
		lLngMaxIndex = plainText.length();

		if (lLngMaxIndex >= 0) {
			for (int i = 0; i < lLngMaxIndex; i++) {
				//加密 
				lBytAscii = plainText.charAt(i);
				int lLngResult =0;
                int lLngMod =0;
                // Raises the character code x to the public key modulo n by multiplying in x² mod
                // n on each pass; for an odd key k the result is x^k mod n, e.g. k=5, n=33, x=2
                // gives 2·4·4=32.
                if ((publicKey % 2) == 0) {
                    lLngResult = 1;
                    for (lLngIndex = 1; lLngIndex < (publicKey / 2); lLngIndex++) {
                        lLngMod = ((lBytAscii * lBytAscii) % modulus);
                        lLngResult = ((lLngMod * lLngResult) % modulus);
                    }
                } else {
                    lLngResult = lBytAscii;
                    for (lLngIndex = 1; lLngIndex <= (publicKey / 2); lLngIndex++) {
                        lLngMod = ((lBytAscii * lBytAscii) % modulus);
                        lLngResult = ((lLngMod * lLngResult) % modulus);
                    }
                }
                String strAdd0 = "";
				strAdd0 = Integer.toHexString(lLngResult).toUpperCase();

				// Left-pads to four hex digits so DecodePass can split the text into fixed blocks;
				// with keys from generateKey the modulus is at most 97·97=9409 (0x24C1), so a
				// result never needs more than four digits.
				if (strAdd0.length() <= 4) {
					int add0In = 4 - strAdd0.length();
					for (int j = 1; j <= add0In; j++) {
						strAdd0 = "0" + strAdd0;
					}
				}

				strlLngEncrypted = strlLngEncrypted + strAdd0;

			}
		}
		return strlLngEncrypted;
	}

	/**
	 * 密碼解密
	 */
	public String DecodePass(String cipherText) {
		publicKey = rsaKey[0];
		privateKey = rsaKey[1];
		modulus = rsaKey[2];
		int lLngMaxIndex = cipherText.length();
		int lBytAscii = 0, j = 0, lLngIndex = 0;
		String transback = "";

		// Reads the text in four-character hex blocks, as Crypt writes them; i starts at 1 so
		// substring(i-1, i+3) covers one block, and a length that is not a multiple of four makes
		// the last substring throw.
		for (int i = 1; i < lLngMaxIndex; i = i + 4) {
			int lLngResult = 0;
			int lLngMod = 0;
			lBytAscii = Integer.parseInt(cipherText.substring(i - 1, i + 3),
					16);

			if ((privateKey % 2) == 0) {
				lLngResult = 1;
				for (lLngIndex = 1; lLngIndex < (privateKey / 2); lLngIndex++) {
					lLngMod = ((lBytAscii * lBytAscii) % modulus);
					lLngResult = ((lLngMod * lLngResult) % modulus);
				}
			} else {
				lLngResult = lBytAscii;
				for (lLngIndex = 1; lLngIndex <= (privateKey / 2); lLngIndex++) {
					lLngMod = ((lBytAscii * lBytAscii) % modulus);
					lLngResult = ((lLngMod * lLngResult) % modulus);
				}
				// A character is appended only in this odd-key branch; generateKey's round-trip
				// check discards any key set whose decoding differs from the input.
				transback += (char) lLngResult;
			}
		}
		return transback;
	}
	
	/**
	 * 產生三個隨機碼
	 */
	public int[] generateKey(String plainText) {
		int lLngPhi = 0;
		int p = 0;
		int q = 0;
		boolean finalFlag = false;

		while (finalFlag == false) {
			boolean pBoolFla = true;
			boolean qBoolFla = true;

			//產生1-100的亂數
			p = 1 + (int) (Math.random() * 100);
			q = 1 + (int) (Math.random() * 100);

			//判斷是否為質數
			while (Isprime(p) == false) {
				p = 1 + (int) (Math.random() * 100);
			}
			while (Isprime(q) == false) {
				q = 1 + (int) (Math.random() * 100);
			}
			
			//產生公鑰、密鑰、模 
			modulus = p * q;
			gloMou = modulus;
			// Rounds a value in [2, n], so the private key lies from 2 to the modulus inclusive.
			privateKey = (int) Math.round(Math.random() * (modulus - 2) + 2);
			gloPriK = privateKey;

			lLngPhi = (p - 1) * (q - 1);

			publicKey = Euler(lLngPhi, privateKey);
			gloPubK = publicKey;

			// A public key of 0 or 1 from Euler discards this draw and the loop starts again with
			// new primes.
			if ((publicKey != 0) && (publicKey != 1)) {

				rsaKey[0] = gloPubK;
				rsaKey[1] = gloPriK;
				rsaKey[2] = gloMou;
				// The key set is kept only if 255 survives an encrypt/decrypt round trip through
				// reCrypt and plainText survives Crypt followed by DecodePass. Because Crypt runs
				// last, getStrlLngEncrypted afterwards returns the cipher of plainText.
				finalFlag = TestCrypt(255);
				if (finalFlag == true) {
					String password = Crypt(plainText);
					String decodeword = DecodePass(password);
					if (!plainText.equals(decodeword)) {
						finalFlag = false;
					} else {
						// This serial number is replaced again when insertDb runs.
						sn = 1 + (int) (Math.random() * Integer.MAX_VALUE);
					}
				}
			}
		}
		return rsaKey;

	}
	
	public String getStrlLngEncrypted(){
		return strlLngEncrypted;
	}
	
	//隨機比對 成功與否
	public boolean TestCrypt(int pBytData) {
		boolean ans = false;
		int lLngCrypted = reCrypt(pBytData, gloPubK);
		int compare = reCrypt(lLngCrypted, gloPriK);
		ans = (compare == pBytData) ? true : false;
		return ans;
	}
	public int reCrypt(int reCrypt, int pKey) {
		int Encode = 0, lLngIndex = 0, lLngMaxIndex = 0;
		int lBytAscii = 0, lLngEncrypted = 0;
		// Clears the cipher text kept from Crypt, so calling TestCrypt after Crypt empties
		// getStrlLngEncrypted.
		strlLngEncrypted = "";
		String strEncode = "";
		int lLngResult = 0;
		int lLngMod = 0;
		// Takes the modulus from gloMou, which only generateKey sets, not from rsaKey.
		modulus = gloMou;
       
		if ((pKey % 2) == 0) {
			lLngResult = 1;
			for (lLngIndex = 1; lLngIndex < (pKey / 2); lLngIndex++) {
				lLngMod = ((reCrypt * reCrypt) % modulus);
				lLngResult = ((lLngMod * lLngResult) % modulus);
			}
			return lLngResult;
		} else {
			lLngResult = reCrypt;
			for (lLngIndex = 1; lLngIndex <= (pKey / 2); lLngIndex++) {
				lLngMod = ((reCrypt * reCrypt) % modulus);
				lLngResult = ((lLngMod * lLngResult) % modulus);
			}
			return lLngResult;
		}
	}
	
	//產生 公鑰
	public int Euler(int pLngPHI, int pLngKey) {
		// Extended Euclidean algorithm on phi and the key: index 0 holds the newest remainder and
		// coefficients, 1 the previous, 2 the one before. For phi=20, key=3 the loop ends with
		// P[1]=7, Q[1]=2; 3·7−20·2=−19 is not positive, so the result is 7+20=27, and 3·27=81
		// leaves 1 modulo 20.
		int lLngR[] = new int[3];
		int lLngP[] = new int[3];
		int lLngQ[] = new int[3];
		int lLngCounter = 0;
		int lLngResult = 0;
		int euler = 0;

		//暫存變數
		lLngR[1] = pLngPHI;
		lLngR[0] = pLngKey;
		//前一個變數
		lLngP[1] = 0;
		lLngP[0] = 1;

		//前前一個變數
		lLngQ[1] = 2;
		lLngQ[0] = 0;

		lLngCounter = -1;

		while (lLngR[0] != 0) {
			lLngR[2] = lLngR[1];
			lLngR[1] = lLngR[0];
			lLngP[2] = lLngP[1];
			lLngP[1] = lLngP[0];
			lLngQ[2] = lLngQ[1];
			lLngQ[1] = lLngQ[0];
			lLngCounter++;
			lLngR[0] = lLngR[2] % lLngR[1];
			lLngP[0] = Math.round(lLngR[2] / lLngR[1]) * lLngP[1] + lLngP[2];
			lLngQ[0] = Math.round(lLngR[2] / lLngR[1]) * lLngQ[1] + lLngQ[2];
		}

		lLngResult = (pLngKey * lLngP[1] - pLngPHI * lLngQ[1]);

		if (lLngResult > 0) {
			euler = lLngP[1];
		} else {
			euler = Math.abs(lLngP[1]) + pLngPHI;
		}
		// Also stores the result in the publicKey field, which generateKey and insertDb read.
		publicKey = euler;
		return publicKey;
	}
	
	//判斷是否是質數
	public boolean Isprime(int n) {
		boolean ans = true;
		//判斷是否為偶數或 1
		ans = (n % 2) == 0 | n == 1 ? false : true;
		if (ans == true)
			for (int i = 3; i <= Math.sqrt(n); i = i + 2) {
				//判斷質數
				if ((n % i) == 0) {
					ans = false;
					break;
				}
			}
		return ans;
	}
	
	//新增資料到資料庫
	public boolean insertDb(String strlLngEncrypted) {
		boolean insertFlag = false;
		// Draws a new serial number on each call; this is the row key DecodeKey later looks up and
		// deletes.
		sn = 1 + (int) (Math.random() * Integer.MAX_VALUE);

		Hashtable params = new Hashtable();

		// Connects through the WebSphere naming service on the local host to reach the data source
		// jdbc/ds1.
		params.put("java.naming.factory.initial",
				"com.ibm.websphere.naming.WsnInitialContextFactory");

		params.put("java.naming.provider.url", "iiop://localhost:2809");

		try {
			InitialContext context = new InitialContext(params);
			DataSource ds = (DataSource) context.lookup("jdbc/ds1");
			Connection conn = ds.getConnection();

			java.sql.Date sDate;
			SimpleDateFormat sdfmt = new SimpleDateFormat(
					"yyyy/MM/dd hh:mm:ss");
			java.util.Date today = new java.util.Date();
			String strDate = sdfmt.format(today);
			// The current time is formatted with a 12-hour hour field and parsed back into
			// milliseconds to build the sql Date stored as EDITDATE.
			sDate = new java.sql.Date(java.util.Date.parse(strDate));

			// Serial number and the current publicKey, privateKey and modulus fields are written
			// into the SQL text as quoted literals; only the cipher text and the date are bound
			// parameters.
			PreparedStatement insert = conn
					.prepareStatement("INSERT INTO single( SN , PUBKEY, PRIKEY,"
							+ "  MODUKEY "
							+ ",  STRENCODE  ,EDITDATE) VALUES('" + sn + "'"
							+ " ,  '" + publicKey + "'" + " ,  '" + privateKey + "'"
							+ " ,  '" + modulus + "'" + ",  ?, ? )");
			insert.setString(1, strlLngEncrypted);
			insert.setDate(2, sDate);
			insert.executeUpdate();
			conn.close();
			System.out.println("新增成功!!!");
			// Set only after the insert ran; naming or SQL errors are printed and leave the result
			// false.
			insertFlag = true;

		} catch (NamingException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		System.out.println("sn=" + sn);

		return insertFlag;
	}

	public int getSn(){
		return sn;
	}
	
	public int[] getRsaKey() {
		return rsaKey;
	}

	public void setRsaKey(int[] rsaKey) {
		this.rsaKey = rsaKey;
	}
	
	//SingleLogin 解密 
	public String decodeUserID(String cipherText, String sn, String URL) {
		String userid = null;
		try {
			// Requests the key triple for sn from a service such as DecodeKey, which answers with
			// a single line public+private+modulus.
			URL url = new URL(URL + "?sn=" + sn);
			URLConnection urlConnection = url.openConnection();
			InputStreamReader isr = new InputStreamReader(urlConnection
					.getInputStream());
			BufferedReader reader = new BufferedReader(isr);
			String message = reader.readLine();
			reader.close();
			// Tokens fill rsaKey in order public, private, modulus, replacing the keys DecodePass
			// uses next; more than three tokens would overrun the array.
			StringTokenizer tokens = new StringTokenizer(message, "+");
			int i = 0;
			while (tokens.hasMoreTokens()) {
				rsaKey[i] = new Integer(tokens.nextToken())
						.intValue();
				i++;
			}
			// The decrypted text is Base64 and is decoded with the MIME decoder into the user id;
			// on an IOException null is returned.
			userid = DecodePass(cipherText);
			
			//將解密過後的字串 再跑一次BASE64的解密即可 
			byte[] bt = null;
			bt = Base64.getMimeDecoder().decode(userid);
			userid = new String(bt);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return userid;
	}
	
}
