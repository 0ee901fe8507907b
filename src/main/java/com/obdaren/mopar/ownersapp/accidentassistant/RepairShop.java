/*
 * Builds a map location from one repair-shop JSON object, reusing the inherited LocationInfo
 * fields for shop data. Missing keys become null, and coordinates and hours are read from nested
 * objects. The three hours values go into phone, type and brand and also into categories, the
 * welcome message goes into dealerCode as plain text, and region receives a scheduling link built
 * from shopId.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.text.Html;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.map.LocationInfo;
import com.obdaren.vehicleinfo.ram.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairShop extends LocationInfo {
    public String shopId;
    public String email2;
    public String phone2;

    public RepairShop() {
    }

    /**
     * Throws JSONException when a present key has the wrong shape, such as gps_coords lacking lat
     * or long, or business_hours holding a non-empty value that is not an object.
     */
    public RepairShop(JSONObject shop, Context context) throws JSONException {
        this.shopId = getOptionalString(shop, "shopid");
        this.id = getOptionalString(shop, "apnid");
        this.name = getOptionalString(shop, "company_name");
        this.street = getOptionalString(shop, "address1");
        this.street2 = getOptionalString(shop, "address2");
        this.city = getOptionalString(shop, "city");
        this.state = getOptionalString(shop, "state");
        this.postalCode = getOptionalString(shop, "zip_code");

        if (shop.has("gps_coords")) {
            this.latitude = shop.getJSONObject("gps_coords").getDouble("lat");
            this.longitude = shop.getJSONObject("gps_coords").getDouble("long");
        }

        // Phone and email from the JSON go into phone2 and email2, because phone holds the "m-f"
        // hours below.
        this.phone2 = CommonUtils.formatPhoneNumber(getOptionalString(shop, "phone"));
        this.email2 = getOptionalString(shop, "primary_email");
        String welcomeMessage = getOptionalString(shop, "welcome_message");
        // Html.fromHtml strips tags and decodes entities, so "<b>Hi</b> &amp; welcome" becomes "Hi
        // & welcome".
        this.dealerCode = welcomeMessage != null ? Html.fromHtml(welcomeMessage).toString() : null;

        // getString returns the nested object's text form, so an empty object "{}" passes this
        // test and simply yields three nulls.
        if (shop.has("business_hours") && !shop.getString("business_hours").isEmpty()) {
            this.phone = getOptionalString(shop.getJSONObject("business_hours"), "m-f");
            this.type = getOptionalString(shop.getJSONObject("business_hours"), "sat");
            this.brand = getOptionalString(shop.getJSONObject("business_hours"), "sun");
        }

        // isOpen is true whenever at least one of the three hours values was found, and categories
        // then holds all three in that order, nulls included.
        if (this.phone != null || this.type != null || this.brand != null) {
            this.isOpen = true;
            this.categories = new String[] {this.phone, this.type, this.brand};

            for (int i = 0; i < this.categories.length; i++) {
                // A "closed" value in any letter case is replaced by the localized closed text,
                // taken from the app instance's resources rather than from context.
                if ("closed".equalsIgnoreCase(this.categories[i])) {
                    this.categories[i] = MoparApp
                            .getInstance().getResources()
                            .getString(R.string.Find_A_Dealer_Find_A_Dealer_Content_Closed);
                }
            }
        }
        else {
            this.isOpen = false;
        }

        if (this.shopId != null && !this.shopId.isEmpty()) {
            String schedApptLink = context.getResources().getString(
                    R.string.AccidentAssistant_FindRepairShop_ScheduleAppointment_Link);
            // Every "%i" in the link template is replaced by shopId, so a template "A%iB" with
            // shopId "42" gives "A42B"; with no shopId, region keeps its inherited value.
            this.region = schedApptLink.replace("%i", this.shopId);
        }
    }

    /**
     * Returns null for an absent key; a present key is read with getString.
     */
    private static String getOptionalString(JSONObject obj, String tag) throws JSONException {
        return obj.has(tag) ? obj.getString(tag) : null;
    }
}
