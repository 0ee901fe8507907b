package com.obdaren.mopar.ownersapp;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.obdaren.vehicleinfo.ram.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class EverydayCareJobsTest {

    static void dump(String label, AppHost host) {
        Activity top = host.top();
        System.out.println("== " + label + ": " + top.getClass().getName());
        for (String line : AppHost.texts(top.getWindow().getDecorView())) System.out.println("   " + line);
        Dialog d = AppHost.dialog();
        if (d != null) {
            System.out.println("== dialog");
            for (String line : AppHost.texts(d.getWindow().getDecorView())) System.out.println("   " + line);
        }
    }

    @Test
    public void explore() throws Exception {
        StubServer.start();
        AppHost host = new AppHost();
        long t = System.currentTimeMillis();
        host.launch();
        host.passStartup();
        dump("login " + (System.currentTimeMillis() - t), host);
        Activity a = host.top();
        ((EditText) a.findViewById(R.id.login_email_entry)).setText("anna.smith@example.com");
        ((EditText) a.findViewById(R.id.login_password_entry)).setText("Trail2016!");
        a.findViewById(R.id.login_signin_button).performClick();
        host.settle(10000);
        dump("after login " + (System.currentTimeMillis() - t), host);
    }
}
