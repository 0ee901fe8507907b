/*
 * Checks app start-up under AppRunner, with StubServer started before each test. A fresh launch
 * shows SplashAct with its notice dialog. After passStartup, SplashAct shows the sign-in form and
 * the vehicle catalog is filled. A stored vehicle goes straight to MainAct's dashboard.
 */
package com.obdaren.mopar.ownersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obdaren.mopar.ownersapp.splash.SplashAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** The app starts the way Android starts it: the manifest's launcher activity with the launcher intent. */
@RunWith(AppRunner.class)
public class LaunchTest {

    @Before
    public void servers() throws Exception {
        // This runs before each test, so each launch below finds the server running. Each test
        // makes its own AppHost.
        StubServer.start();
    }

    @Test
    public void freshInstallGoesFromTheSplashThroughItsDialogsToTheSignInForm() throws Exception {
        AppHost host = new AppHost();
        Activity first = host.launch();
        assertEquals(SplashAct.class, first.getClass());
        // The dialog is found by its Close text. find gives null when no view shows that text, so
        // a missing notice fails here.
        assertNotNull("end-of-service notice", AppHost.find(AppHost.dialog().getWindow().getDecorView(), "Close"));

        host.passStartup();
        assertEquals(SplashAct.class, host.top().getClass());
        assertNotNull(AppHost.find(host.top().getWindow().getDecorView(), "Log In"));
        // A size above zero only proves that at least one vehicle was synced, not which ones.
        assertTrue("catalog synced", MoparApp.getInstance().vehicles.size() > 0);
    }

    @Test
    public void aStoredVehicleOpensMainActWithItsDashboard() throws Exception {
        Activity main = new AppHost().withVehicle("1500");
        assertEquals(MainAct.class, main.getClass());
        assertNotNull(AppHost.find(main.getWindow().getDecorView(), "Dashboard"));
    }
}
