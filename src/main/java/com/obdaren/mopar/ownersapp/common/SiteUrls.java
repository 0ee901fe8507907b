/*
 * Builds mobile-site form URLs from the device language and the active vehicle's brand. Spanish
 * selects the es-m. host prefix, and some brands map to a different domain name.
 */
package com.obdaren.mopar.ownersapp.common;

import com.obdaren.mopar.ownersapp.MoparApp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SiteUrls {
    public static final List<String> BRANDS = Arrays.asList("chrysler", "dodge", "jeep", "ram", "fiat");

    private static final Map<String, String> DOMAIN_OVERRIDES = new HashMap<String, String>();

    static {
        DOMAIN_OVERRIDES.put("fiat", "alpha-motors");
        DOMAIN_OVERRIDES.put("ram", "beta-motors");
    }

    public static String getSatdFormUrl() {
        return getBaseUrl() + getBrandDomain() + ".example/en/mobile/apps/satd-form.html";
    }

    public static String getGaqFormUrl() {
        return getBaseUrl() + getBrandDomain() + ".example/en/mobile/apps/gaq-form.html";
    }

    private static String getBaseUrl() {
        return isSpanish() ? "http://es-m." : "http://m.";
    }

    private static boolean isSpanish() {
        return Locale.getDefault().getLanguage().equals("es");
    }

    private static String getBrandDomain() {
        try {
            String brand = MoparApp.getInstance().getActiveVehicle().brand.toLowerCase();
            return DOMAIN_OVERRIDES.containsKey(brand) ? DOMAIN_OVERRIDES.get(brand) : brand;
        } catch (Exception e) {
            return "";
        }
    }
}
