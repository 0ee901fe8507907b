/*
 * Decides whether a VIN belongs to a supported model by its first three characters.
 */
package com.obdaren.mopar.ownersapp.uconnect;

import java.util.ArrayList;
import java.util.List;

public class VehicleModelCheck
{

    private static final List<String> SUPPORTED_PREFIXES = new ArrayList<String>();

    static
    {
        SUPPORTED_PREFIXES.add("ra3");
        SUPPORTED_PREFIXES.add("ra4");
    }

    /**
     * The match ignores case, so "RA4..." gives "ra4" and returns true; null or fewer than three
     * characters returns false.
     */
    public static boolean isSupportedModel(String vin)
    {
        // pre-conditions
        if (vin == null || vin.length() < 3)
        {
            return false;
        }

        // check the prefix
        String substr = vin.substring(0, 3);
        return SUPPORTED_PREFIXES.contains(substr.toLowerCase());
    }
}
