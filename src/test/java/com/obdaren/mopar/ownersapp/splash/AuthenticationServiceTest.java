package com.obdaren.mopar.ownersapp.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.obdaren.mopar.ownersapp.AppRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppRunner.class)
public class AuthenticationServiceTest {

    @Test
    public void manifestBindsTheAccountAuthenticator() {
        Intent intent = new Intent("android.accounts.AccountAuthenticator")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(intent, 0);
        assertEquals(1, found.size());
        assertEquals(AuthenticationService.class.getName(), found.get(0).serviceInfo.name);

        AuthenticationService service = Robolectric.buildService(AuthenticationService.class, intent).create().get();
        assertNotNull(service.onBind(intent));
    }
}
