package com.obdaren.mopar.ownersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.vehicleinfo.ram.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import stubserver.StubServer;

/**
 * Jobs 38-42, the accident assistant, run from the app's start (a stored Ram 1500, the menu's
 * Tools -> Accident Assistant or the dashboard tile) against the stand-in servers.
 */
@RunWith(AppRunner.class)
public class AccidentAssistantJobsTest {

    private AppHost host;
    private MainAct main;

    /** The stored Ram 1500's dashboard, then Tools -> Accident Assistant in the menu; Continue on the alert. */
    private void openFromMenu() throws Exception {
        StubServer.start();
        host = new AppHost();
        main = (MainAct) host.withVehicle("1500");
        main.titleBarMenuButton.performClick();
        host.settle(500);
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.menu_items_container);
        click(menu, "Tools");
        click(menu, "Accident Assistant");
        assertEquals("Accident Assistant", main.titleBarTitle.getText().toString());
        press("Continue");
    }

    /** Clicks the nearest clickable view holding that text (a row, not only its label) and settles. */
    private void click(View root, String text) throws Exception {
        View v = AppHost.find(root, text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\" in " + AppHost.texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        host.settle(1000);
    }

    /** Clicks that text in the dialog showing, else on the screen. */
    private void press(String text) throws Exception {
        View root = AppHost.dialog() != null ? AppHost.dialog().getWindow().getDecorView() : main.getWindow().getDecorView();
        click(root, text);
    }

    private List<String> screen() {
        return AppHost.texts(main.findViewById(R.id.main_content_container));
    }

    @Test
    public void job38_knowWhatToDo() throws Exception {
        openFromMenu();
        System.out.println("== " + screen());
        press("Know What to Do");
        System.out.println("== " + screen() + " title " + main.titleBarTitle.getText());
    }
}
