package com.obdaren.mopar.ownersapp;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class MainManualJobsTest {

    @Before
    public void servers() throws Exception {
        StubServer.start();
    }

    @After
    public void resetParse() throws Exception {
        java.lang.reflect.Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    @Test
    public void dump() throws Exception {
        AppHost host = new AppHost();
        long t0 = System.currentTimeMillis();
        Activity main = host.withVehicle("1500");
        System.out.println("== withVehicle took " + (System.currentTimeMillis() - t0));
        System.out.println("== top " + main.getClass());
        for (String s : AppHost.texts(main.getWindow().getDecorView())) System.out.println("   " + s);
        host.press("Dashboard");
        for (String s : AppHost.texts(main.getWindow().getDecorView())) System.out.println("  2 " + s);
    }
}
