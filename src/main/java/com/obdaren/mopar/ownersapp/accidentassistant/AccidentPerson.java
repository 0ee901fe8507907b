/*
 * Holds the details entered for one person involved in an accident, plus an optional photo URI;
 * two instances count as equal whenever their id values match, whatever the other fields hold.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.net.Uri;

public class AccidentPerson {
    public int id;
    public String name;
    public String role;
    public String license;
    public String address;
    public String phone;
    public String email;
    public Uri photoUri;

    @Override
    public boolean equals(Object o) {
        if (o instanceof AccidentPerson) {
            AccidentPerson person = (AccidentPerson) o;
            return id == person.id;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
