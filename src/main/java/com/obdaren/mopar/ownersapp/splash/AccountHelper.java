/*
 * Keeps account passwords in the Android AccountManager as AES ciphertext, with the AES key saved
 * in app preferences under "random_seed". encryptWithStoredKey makes and saves that key on first
 * use, and decryptWithStoredKey reads the same preference, so both must share one key. The key
 * travels as Base64 text and the ciphertext as uppercase hex. updateAccountPassword decrypts the
 * stored password and compares it with the new one. When they differ, the account is removed and
 * registerAccount runs only from the removal callback, after the old account is gone.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import com.obdaren.mopar.ownersapp.MoparApp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AccountHelper {
	/**
	 * Creates the key only when the preference is missing, so every later call and every decrypt
	 * reuse that saved key.
	 */
	public static String encryptWithStoredKey( MoparApp applicationContext, String verifyPt )
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		String randomKey = applicationContext.getStringPreference(
				"random_seed",
				null );

		if ( null == randomKey ) {
			randomKey = generateKey();
			applicationContext.setStringPreference(
					"random_seed", randomKey );
		}

		return encrypt( randomKey, verifyPt );
	}

	/**
	 * Never creates a key, so it only works after encryptWithStoredKey has saved one.
	 */
	public static String decryptWithStoredKey( MoparApp applicationContext, String encrypted )
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		String randomKey = applicationContext.getStringPreference(
				"random_seed",
				null );

		return decrypt( randomKey, encrypted );
	}

	/**
	 * A 256-bit key is 32 raw bytes, which Base64 turns into 44 characters plus the line break
	 * that DEFAULT appends; decoding with DEFAULT accepts that line break.
	 */
	public static String generateKey()
			throws NoSuchAlgorithmException {
		SecureRandom sr = null;
		sr = new SecureRandom();
		KeyGenerator keyGen = KeyGenerator.getInstance( "AES" );
		keyGen.init( 256, sr );
		SecretKey secretKey = keyGen.generateKey();
		return Base64.encodeToString( secretKey.getEncoded(), Base64.DEFAULT );
	}

	/**
	 * Plaintext bytes come from the platform default charset, and decrypt rebuilds the String with
	 * the same default, so both ends must run with one charset.
	 */
	public static String encrypt( String serialized, String verifyPt )
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyData = Base64.decode( serialized, Base64.DEFAULT );
		byte[] crypt = aesEncrypt( keyData, verifyPt.getBytes() );

		return bytesToHex( crypt );
	}

	public static String decrypt( String serialized, String crypted )
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyData = Base64.decode( serialized, Base64.DEFAULT );
		byte[] decrypt = aesDecrypt( keyData, hexToBytes( crypted ) );

		return new String( decrypt );
	}

	private static byte[] aesEncrypt( byte[] keyData, byte[] message )
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] encodedBytes = null;

		SecretKeySpec keySpec = new SecretKeySpec( keyData, "AES" );
		Cipher cipher = Cipher.getInstance( "AES" );

		cipher.init( Cipher.ENCRYPT_MODE, keySpec );
		encodedBytes = cipher.doFinal( message );

		return encodedBytes;
	}

	private static byte[] aesDecrypt( byte[] keyData, byte[] encoded )
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] decodedBytes = null;

		SecretKeySpec keySpec = new SecretKeySpec( keyData, "AES" );
		Cipher cipher = Cipher.getInstance( "AES" );

		cipher.init( Cipher.DECRYPT_MODE, keySpec );
		decodedBytes = cipher.doFinal( encoded );

		return decodedBytes;
	}

	/**
	 * Reads two characters per byte, e.g. "0AFF" gives {0x0A, -1}, because byteValue keeps the low
	 * 8 bits of 255. An odd last character is dropped, and a non-hex pair throws
	 * NumberFormatException.
	 */
	public static byte[] hexToBytes( String inputHex ) {

		int hexDataLen = inputHex.length() / 2;
		byte[] hexInBytes = new byte[ hexDataLen ];

		for ( int byteIndx = 0, hexPosition = 0; byteIndx < hexDataLen; byteIndx++, hexPosition =
				byteIndx * 2 ) {
			String section = inputHex.substring( hexPosition, hexPosition + 2 );
			hexInBytes[ byteIndx ] = Integer.valueOf( section, 16 ).byteValue();
		}
		return hexInBytes;

	}

	public static String bytesToHex( byte[] in )
	{
		String out;
		if ( null == in ) {
			out = "";
		}
		else {
			final StringBuffer builder = new StringBuffer( in.length * 2 );
			for ( int ix = 0; ix < in.length; ++ix )
			{
				appendHexByte( builder, in[ ix ] );
			}
			out = builder.toString();
		}

		return out;
	}

	private static final String HEX_BYTES = "0123456789ABCDEF";

	/**
	 * The masks undo sign extension: for (byte)0xAF, b >> 4 is 0xFFFFFFFA, and & 0x0F leaves 10
	 * ('A'), while b & 0x0F gives 15 ('F').
	 */
	private static void appendHexByte( final StringBuffer builder, final byte b )
	{
		builder.append( HEX_BYTES.charAt( ( b >> 4 ) & 0x0F ) ).append(
				HEX_BYTES.charAt( b & 0x0F ) );
	}


	/**
	 * Only the first account whose name equals the e-mail is checked. Any exception, including a
	 * failed decryption, ends the method and leaves the account unchanged.
	 */
	public static void updateAccountPassword( MoparApp app, String email, String password, Handler handler ) {
		try {
			AccountManager am = AccountManager.get( app );
			Account[] accounts = am.getAccountsByType( app.getPackageName() );

			for ( Account act : accounts ) {
				if ( email.equals( act.name ) ) {
					if ( !password.equals( decryptWithStoredKey( app, am.getPassword( act ) ) ) ) {
						removeAccountAndReregister( app, act, email, password, handler );
					}
					break;
				}
			}
		} catch ( Exception ex ) {
			// FIXME: log a message here?
		}
	}

	public static void removeAccountAndReregister( final MoparApp app, Account account, final String email,
                                                   final String password, Handler handler ) {
		AccountManager am = AccountManager.get( app );
		// Removal is asynchronous. Re-registering inside the callback, which runs on the handler's
		// thread, keeps the new account from being added while the old one with the same name
		// still exists.
		am.removeAccount( account, new AccountManagerCallback<Boolean>() {

			@Override
			public void run( AccountManagerFuture<Boolean> future ) {
				registerAccount( app, email, password );
			}

		}, handler );
	}

	/**
	 * Matches on name but registers under email, so the two may differ. When no account matches,
	 * nothing is removed or registered.
	 */
	public static void removeAccountByName( final MoparApp app, String name, final String email,
                                            final String password, Handler handler ) {
		AccountManager am = AccountManager.get( MoparApp.getInstance() );

		Account[] accounts = am.getAccountsByType( MoparApp.getInstance().getPackageName() );
		for ( Account account : accounts ) {
			if ( name.equals( account.name ) ) {
				am.removeAccount( account, new AccountManagerCallback<Boolean>() {

					@Override
					public void run( AccountManagerFuture<Boolean> future ) {
						registerAccount( app, email, password );
					}

				}, handler );
				break;
			}
		}

	}

	public static void registerAccount( MoparApp app, String email, String password ) {
		try {
			String encrypt = encryptWithStoredKey( app, password );
			AccountManager am = AccountManager.get( app );
			Account act = new Account( email, app.getPackageName() );
			// addAccountExplicitly returns false if an account with this name and type already
			// exists, which is why the callers remove the old one first.
			if ( am.addAccountExplicitly( act, encrypt, null ) ) {
				Bundle result = new Bundle();
				result.putString( AccountManager.KEY_ACCOUNT_NAME, email );
				result.putString( AccountManager.KEY_ACCOUNT_TYPE, app.getPackageName() );
			}
		} catch ( Exception e ) {
			// FIXME: log a message here
		}
	}
}
