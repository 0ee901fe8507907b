/*
 * Serves as the authenticator for the account type that AccountHelper fills directly through
 * AccountManager.addAccountExplicitly. It turns away the system's own add-account flow, so
 * accounts come only from that direct path.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * The MoparAccountAuthenticator is an account authenticator which refuses to add accounts and
 * supports no other operations.
 */
public class MoparAccountAuthenticator extends AbstractAccountAuthenticator {

	public MoparAccountAuthenticator( Context context ) {
		super( context );
	}

	@Override
	public Bundle addAccount(
			AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options )
	{
		// The error bundle makes add-account requests made through AccountManager fail with error
		// code 0 and the message "error".
		final Bundle result = new Bundle();
		result.putInt( AccountManager.KEY_ERROR_CODE, 0 );
		result.putString( AccountManager.KEY_ERROR_MESSAGE, "error" );
		return result;
	}

	@Override
	public Bundle confirmCredentials( AccountAuthenticatorResponse response, Account account, Bundle options ) {
		// A null Bundle is returned for each remaining operation, so none of them give a result to
		// the caller.
		return null;
	}

	@Override
	public Bundle editProperties( AccountAuthenticatorResponse response, String accountType ) {
		return null;
	}

	@Override
	public Bundle getAuthToken(
			AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options )
	{
		return null;
	}

	@Override
	public String getAuthTokenLabel( String authTokenType ) {
		return null;
	}

	@Override
	public Bundle hasFeatures(
			AccountAuthenticatorResponse response, Account account,
			String[] features )
	{
		return null;
	}

	@Override
	public Bundle updateCredentials(
			AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options )
	{
		return null;
	}
}
