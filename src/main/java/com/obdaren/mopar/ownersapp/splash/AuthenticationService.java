/*
 * Bound service that hands its MoparAccountAuthenticator's binder to every client that binds; the
 * authenticator is built once in onCreate, which runs before any onBind.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {
    private MoparAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new MoparAccountAuthenticator(this);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

}
