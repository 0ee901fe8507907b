/*
 * Checks the vehicles and brands providers reached through the shared MoparApp instance: a brand
 * row and two vehicles are stored, and the vehicle inserted with the flag true reads back as the
 * selected one, with the status passed to insertVehicle. A second insert with a VIN already stored
 * returns null and adds no row. The count of one in the second test relies on the vehicles table
 * starting empty for each test.
 */
package com.obdaren.mopar.ownersapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdaren.mopar.ownersapp.AppRunner;
import com.obdaren.mopar.ownersapp.MoparApp;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The vehicles and brands providers as the manifest declares them and MoparApp reaches them. */
@RunWith(AppRunner.class)
public class ConProvVehiclesTest {

    /**
     * Every vehicle is a 2016 Ram for EN_US and the US market, so the tests vary only the id, the
     * model and the VIN. modelDisplay copies the model.
     */
    private static VehicleInfo vehicle(int id, String model, String vin) {
        VehicleInfo v = new VehicleInfo();
        v.id = id;
        v.brand = "Ram";
        v.brandDisplay = "Ram";
        v.model = model;
        v.modelDisplay = model;
        v.year = 2016;
        v.language = "EN_US";
        v.market = "US";
        v.vin = vin;
        return v;
    }

    @Test
    public void storedVehicleWithItsBrandReadsBackAsTheSelectedOne() {
        MoparApp app = MoparApp.getInstance();
        // The brand row reuses the helper with no VIN, and its year is then cleared to 0.
        VehicleInfo brand = vehicle(201, "BRAND", null);
        brand.year = 0;
        app.brandsProvider.add(brand);
        // The third argument comes back as selected.status, which is checked against 3 below.
        app.vehiclesProvider.insertVehicle(vehicle(101, "1500", "3C6RR7LT5GG100001"), true, 3);
        app.vehiclesProvider.insertVehicle(vehicle(102, "ProMaster", "3C6TRVDG4GE100002"), false, 3);

        VehicleInfo selected = app.vehiclesProvider.getSelectedVehicle();
        assertEquals("1500", selected.model);
        assertEquals("3C6RR7LT5GG100001", selected.vin);
        assertEquals(3, selected.status);
        // The brand was stored as "Ram" but is looked up as "ram", so the test expects the lookup
        // to find it under the lowercase name.
        assertEquals("Ram", app.brandsProvider.getBrand("ram").brandDisplay);
        assertEquals(2, app.vehiclesProvider.getAllVehicles().size());
    }

    @Test
    public void aSecondRowWithTheSameVinIsRefused() {
        MoparApp app = MoparApp.getInstance();
        app.vehiclesProvider.insertVehicle(vehicle(101, "1500", "3C6RR7LT5GG100001"), true, 3);
        // Only the VIN matches the stored row; the id, flag and status all differ, and null is the
        // refusal.
        assertNull(app.vehiclesProvider.insertVehicle(vehicle(103, "1500", "3C6RR7LT5GG100001"), false, 1));
        assertEquals(1, app.vehiclesProvider.getAllVehicles().size());
    }
}
