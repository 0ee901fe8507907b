/*
 * Holds the details entered for one vehicle in an accident and up to three photo URIs; equality
 * and hash code depend only on id, so edited copies of a record still match.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.net.Uri;

public class AccidentVehicle {
    public int id;
    public String name;
    public String yearMakeModel;
    public String insurance;
    public String plate;
    public Uri photo1Uri;
    public Uri photo2Uri;
    public Uri photo3Uri;

    @Override
    public boolean equals(Object o) {
        if (o instanceof AccidentVehicle) {
            AccidentVehicle vehicle = (AccidentVehicle) o;
            return id == vehicle.id;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
