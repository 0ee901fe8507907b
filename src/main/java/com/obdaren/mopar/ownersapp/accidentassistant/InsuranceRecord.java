/*
 * Plain mutable holder with no logic: whoever reads the row or the form sets every public field
 * directly, and unset fields keep Java's 0 or null.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.net.Uri;

/**
 * One insurance card of the accident assistant: a row of ConProvInsurance, edited on
 * AccidentInsuranceFragment.
 */
public class InsuranceRecord {
    public int id;
    public String name;
    public String address;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String policyNumber;
    public String startDate;
    public String endDate;
    public String carInfo;
    public String vin;
    public Uri photoUri;
}
