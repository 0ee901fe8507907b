/*
 * A single test that starts StubServer, launches the app through AppHost, settles for up to 20
 * seconds and prints the top activity's class and texts, plus those of any dialog showing. It then
 * writes screenshots under target. Native graphics mode lets the views draw into the bitmap.
 */
package com.obdaren.mopar.ownersapp;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The README's start: runs the app under Robolectric as its host, with the stand-in servers, and
 * prints the screen it settles on (activity, texts, buttons, dialog) and writes its picture to
 * target/start-screen.png. Run with: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        AppHost host = new AppHost();
        host.launch();
        Activity top = host.settle(20000);
        System.out.println("== Activity on top: " + top.getClass().getName());
        for (String line : AppHost.texts(top.getWindow().getDecorView())) System.out.println("   " + line);
        Dialog dialog = AppHost.dialog();
        if (dialog != null) {
            System.out.println("== Dialog:");
            for (String line : AppHost.texts(dialog.getWindow().getDecorView())) System.out.println("   " + line);
        }
        // Used only for the dialog's own screenshot below.
        View shown = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        // This picture is always the activity's window, even with a dialog showing, because the
        // dialog draws in a window of its own.
        System.out.println("== Screenshot: " + AppHost.screenshot(top.getWindow().getDecorView(), "target/start-screen.png"));
        if (dialog != null) System.out.println("== Dialog screenshot: " + AppHost.screenshot(shown, "target/start-dialog.png"));
    }
}
