/*
 * Flat user profile plus login credentials, persisted field by field to the default
 * SharedPreferences under keys prefixed user_session_, with a few user_-prefixed extras.
 * saveSession marks the user as logged in and stores the password only after encrypting it through
 * AccountHelper. loadSession reads every key back with empty, false or zero defaults and decrypts
 * the password. Key strings must match exactly between the two methods, since a mismatch silently
 * loads the default. AuthService.refreshToken reads email, uid, password and signedInWithEmail
 * from a loaded session to log in again.
 */
package com.obdaren.mopar.ownersapp.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.splash.AccountHelper;

/**
 * Represents session properties.
 */
public class UserSession {
	
	public String vehicleMaker3;
	/**
	 * Used as the login name for re-authentication when signedInWithEmail is false.
	 */
	public String uid;
	public String vehicleMaker2;
	public String vehicleMaker1;
	public String loginTime;
	public String vehicleMaker5;
	public String b2CUserProfileDisabledDate;
	public String vehicleMaker4;
	public String workAreaCode;
	public String state;
	public String lastname;
	public String workPhoneNumber;
	public String homePhoneNumber;
	public String profileChange;
	public String mobilePhoneNumber;
	public String city;
	public String title;
	public String zip4;
	public String poBox;
	public String preferedContactMethod;
	public String faxAreaCode;
	public String mobileAreaCode;
	public String pwdQuestion2;
	public String faxPhoneNumber;
	public String middleName;
	public String zip;
	/**
	 * Stored as a boolean under user_session_status; loads as false when absent.
	 */
	public boolean status;
	public String privacyConsent;
	public String preferedLanguage;
	public String emeaStatus;
	public String firstname;
	public String addressLine2;
	public String suffix;
	public String addressLine1;
	public String userNickName;
	public String country;
	public String picture;
	public String pwdQuestion;
	public String pwdQuestionAnswer2;
	/**
	 * Used as the login name for re-authentication when signedInWithEmail is true.
	 */
	public String email;
	public String socialId;
	public String pwdQuestionAnswer;
	public String homePhoneAreaCode;
	/**
	 * Held decrypted in memory; only the stored copy is encrypted.
	 */
	public String password;
	/**
	 * Stored under user_last_login; loads as 0 when never saved.
	 */
	public long lastLogin;
	/**
	 * Chooses email over uid for automatic re-login. It is stored under the key
	 * user_singsInWithEmail, and loadSession must read it with the same spelling.
	 */
	public boolean signedInWithEmail;
	
	
	/**
	 * Saves session data to shared preference locations
	 *
	 * @param app the application object
	 */
	public static void saveSession(MoparApp app, UserSession session) {
		
		// A null app or session writes nothing, so user_logged_in is not set either.
		if(app!=null && session!=null) {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			SharedPreferences.Editor editor = prefs.edit();
			
			// Written on every save; loadSession does not read this flag.
			editor.putBoolean("user_logged_in",true);
			
			// A null string field removes its key, so it loads back as an empty string.
			editor.putString("user_session_vehicleMaker3",session.vehicleMaker3);
			editor.putString("user_session_uid",session.uid);
			editor.putString("user_session_vehicleMaker2",session.vehicleMaker2);
			editor.putString("user_session_vehicleMaker1",session.vehicleMaker1);
			editor.putString("user_session_loginTime",session.loginTime);
			editor.putString("user_session_vehicleMaker5",session.vehicleMaker5);
			editor.putString("user_session_b2CUserProfileDisabledDate",session.b2CUserProfileDisabledDate);
			editor.putString("user_session_vehicleMaker4",session.vehicleMaker4);
			editor.putString("user_session_workAreaCode",session.workAreaCode);
			editor.putString("user_session_state",session.state);
			editor.putString("user_session_lastname",session.lastname);
			editor.putString("user_session_workPhoneNumber",session.workPhoneNumber);
			editor.putString("user_session_homePhoneNumber",session.homePhoneNumber);
			editor.putString("user_session_profileChange",session.profileChange);
			editor.putString("user_session_mobilePhoneNumber",session.mobilePhoneNumber);
			editor.putString("user_session_city",session.city);
			editor.putString("user_session_title",session.title);
			editor.putString("user_session_zip4",session.zip4);
			editor.putString("user_session_poBox",session.poBox);
			editor.putString("user_session_preferedContactMethod",session.preferedContactMethod);
			editor.putString("user_session_faxAreaCode",session.faxAreaCode);
			editor.putString("user_session_mobileAreaCode",session.mobileAreaCode);
			editor.putString("user_session_pwdQuestion2",session.pwdQuestion2);
			editor.putString("user_session_faxPhoneNumber",session.faxPhoneNumber);
			editor.putString("user_session_middleName",session.middleName);
			editor.putString("user_session_zip",session.zip);
			editor.putBoolean("user_session_status",session.status);
			editor.putString("user_session_privacyConsent",session.privacyConsent);
			editor.putString("user_session_preferedLanguage",session.preferedLanguage);
			editor.putString("user_session_emeaStatus",session.emeaStatus);
			editor.putString("user_session_firstname",session.firstname);
			editor.putString("user_session_addressLine2",session.addressLine2);
			editor.putString("user_session_suffix",session.suffix);
			editor.putString("user_session_addressLine1",session.addressLine1);
			editor.putString("user_session_userNickName",session.userNickName);
			editor.putString("user_session_country",session.country);
			editor.putString("user_session_picture",session.picture);
			editor.putString("user_session_pwdQuestion",session.pwdQuestion);
			editor.putString("user_session_pwdQuestionAnswer2",session.pwdQuestionAnswer2);
			editor.putString("user_session_email",session.email);
			editor.putString("user_session_socialId",session.socialId);
			editor.putString("user_session_pwdQuestionAnswer",session.pwdQuestionAnswer);
			editor.putString("user_session_homePhoneAreaCode",session.homePhoneAreaCode);
			editor.putString("user_session_preferedLanguage",session.preferedLanguage);
			
			// If encryption throws, an empty string is stored in place of the password, and the
			// other fields are still saved.
			String enc_pwd = "";
			try{ enc_pwd = AccountHelper.encryptWithStoredKey(app,session.password); }catch(Exception e){}
			editor.putString("user_session_password",enc_pwd);
			
			editor.putLong("user_last_login",session.lastLogin);
			// The key spelling differs from the field name and must match the one in loadSession.
			editor.putBoolean("user_singsInWithEmail",session.signedInWithEmail);
			
			// commit writes synchronously before returning; its result is ignored.
			editor.commit();
		}
	}
	
	
	/**
	 * Loads the session info from objects in storage for preference locations
	 *
	 * @param app the application object
	 */
	public static UserSession loadSession(MoparApp app) {
		
		// Starts from a blank object and fills every field, so the result is never null, even when
		// nothing was ever saved.
		UserSession session = new UserSession();
		// Reads the same default preferences file that saveSession writes.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		
		// A missing key yields an empty string rather than null.
		session.vehicleMaker3 = prefs.getString("user_session_vehicleMaker3","");
		session.uid = prefs.getString("user_session_uid","");
		session.vehicleMaker2 = prefs.getString("user_session_vehicleMaker2","");
		session.vehicleMaker1 = prefs.getString("user_session_vehicleMaker1","");
		session.loginTime = prefs.getString("user_session_loginTime","");
		session.vehicleMaker5 = prefs.getString("user_session_vehicleMaker5","");
		session.b2CUserProfileDisabledDate = prefs.getString("user_session_b2CUserProfileDisabledDate","");
		session.vehicleMaker4 = prefs.getString("user_session_vehicleMaker4","");
		session.workAreaCode = prefs.getString("user_session_workAreaCode","");
		session.state = prefs.getString("user_session_state","");
		session.lastname = prefs.getString("user_session_lastname","");
		session.workPhoneNumber = prefs.getString("user_session_workPhoneNumber","");
		session.homePhoneNumber = prefs.getString("user_session_homePhoneNumber","");
		session.profileChange = prefs.getString("user_session_profileChange","");
		session.mobilePhoneNumber = prefs.getString("user_session_mobilePhoneNumber","");
		session.city = prefs.getString("user_session_city","");
		session.title = prefs.getString("user_session_title","");
		session.zip4 = prefs.getString("user_session_zip4","");
		session.poBox = prefs.getString("user_session_poBox","");
		session.preferedContactMethod = prefs.getString("user_session_preferedContactMethod","");
		session.faxAreaCode = prefs.getString("user_session_faxAreaCode","");
		session.mobileAreaCode = prefs.getString("user_session_mobileAreaCode","");
		session.pwdQuestion2 = prefs.getString("user_session_pwdQuestion2","");
		session.faxPhoneNumber = prefs.getString("user_session_faxPhoneNumber","");
		session.middleName = prefs.getString("user_session_middleName","");
		session.zip = prefs.getString("user_session_zip","");
		session.status = prefs.getBoolean("user_session_status",false);
		session.privacyConsent = prefs.getString("user_session_privacyConsent","");
		session.preferedLanguage = prefs.getString("user_session_preferedLanguage","");
		session.emeaStatus = prefs.getString("user_session_emeaStatus","");
		session.firstname = prefs.getString("user_session_firstname","");
		session.addressLine2 = prefs.getString("user_session_addressLine2","");
		session.suffix = prefs.getString("user_session_suffix","");
		session.addressLine1 = prefs.getString("user_session_addressLine1","");
		session.userNickName = prefs.getString("user_session_userNickName","");
		session.country = prefs.getString("user_session_country","");
		session.picture = prefs.getString("user_session_picture","");
		session.pwdQuestion = prefs.getString("user_session_pwdQuestion","");
		session.pwdQuestionAnswer2 = prefs.getString("user_session_pwdQuestionAnswer2","");
		session.email = prefs.getString("user_session_email","");
		session.socialId = prefs.getString("user_session_socialId","");
		session.pwdQuestionAnswer = prefs.getString("user_session_pwdQuestionAnswer","");
		session.homePhoneAreaCode = prefs.getString("user_session_homePhoneAreaCode","");
		
		// Preset so that a decryption failure leaves an empty password rather than null.
		session.password = "";
		// A missing stored password reaches decryptWithStoredKey as an empty string; any exception
		// it throws is swallowed.
		try{ session.password = AccountHelper.decryptWithStoredKey(app,prefs.getString("user_session_password","")); }catch(Exception e){}
		
		// Loads as 0 when no login time was saved.
		session.lastLogin = prefs.getLong("user_last_login",0);
		// Defaults to false, which sends re-login through the uid branch in AuthService.
		session.signedInWithEmail = prefs.getBoolean("user_singsInWithEmail",false);
		return session;
	}
}
