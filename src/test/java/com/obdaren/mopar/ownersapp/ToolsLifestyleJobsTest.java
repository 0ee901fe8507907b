package com.obdaren.mopar.ownersapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obdaren.vehicleinfo.ram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class ToolsLifestyleJobsTest {

    static void dump(String what, Activity top) {
        System.out.println("== " + what + " TOP " + top.getClass().getName());
        for (String s : AppHost.texts(top.getWindow().getDecorView())) System.out.println("   " + s);
        if (AppHost.dialog() != null) for (String s : AppHost.texts(AppHost.dialog().getWindow().getDecorView())) System.out.println(" D " + s);
    }

    /** Taps the row showing that text: the nearest view up from the text that takes clicks. */
    static Activity tap(AppHost host, String text) throws Exception {
        android.app.Dialog d = AppHost.dialog();
        android.view.View v = d != null ? AppHost.find(d.getWindow().getDecorView(), text) : null;
        if (v == null) v = AppHost.find(host.top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"");
        while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) v = (android.view.View) v.getParent();
        v.performClick();
        return host.settle(3000);
    }

    @Test
    public void explore() throws Exception {
        StubServer.start();
        long t0 = System.currentTimeMillis();
        AppHost host = new AppHost();
        Activity top = host.withVehicle("1500");
        System.out.println("withVehicle ms " + (System.currentTimeMillis() - t0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) top.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.66); fix.setLongitude(-83.24); fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
        top.findViewById(R.id.title_bar_menu_button).performClick();
        host.settle(1000);
        dump("menu", host.top());
        tap(host, "Find a Dealer");
        dump("dealer", host.top());
        host.top().findViewById(R.id.find_location_list_button).performClick();
        host.settle(1000);
        dump("list", host.top());
    }
}
