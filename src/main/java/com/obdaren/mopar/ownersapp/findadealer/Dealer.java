package com.obdaren.mopar.ownersapp.findadealer;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.map.LocationInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dealer extends LocationInfo
{
    /**
     * Maps a label such as "Sales" to a formatted number, holding only non-empty numbers, so a
     * dealer can have fewer than seven entries; it stays null after the no-argument constructor
     * until parseDetails runs.
     */
    public HashMap<String, String> phoneNumbers;
    /**
     * Holds Tuesday's range; parseHours writes the other six days into inherited fields.
     */
    public String tuesdayHours;

    // Construct from JSON with the basic dealer info
    public Dealer(JSONObject jsonDealer) throws JSONException
    {
        super();
        street = jsonDealer.getString("address").trim();
        city = jsonDealer.getString("city").trim();
        id = jsonDealer.getString("dealerCode").trim();
        // These three values arrive as strings and are parsed here, so non-numeric text throws
        // NumberFormatException rather than JSONException.
        distance = Float.parseFloat(jsonDealer.getString("distance").trim());
        latitude = Double.parseDouble(jsonDealer.getString("latitude").trim());
        longitude = Double.parseDouble(jsonDealer.getString("longitude").trim());
        name = jsonDealer.getString("name").trim();
        state = jsonDealer.getString("state").trim();
        // Keeps the first five characters, so "12345-6789" becomes "12345"; a zip code shorter
        // than five characters makes substring throw.
        postalCode = jsonDealer.getString("zipCode").trim().substring(0, 5);
        
        if ( jsonDealer.has("eSchedulingURL") ) {
        	appointmentUrl = jsonDealer.getString( "eSchedulingURL" ).trim();
        }
        
        // Literal "null" text in any casing, for example "NULL", becomes a real null, so callers
        // need only a null check.
        if ( appointmentUrl != null && appointmentUrl.equalsIgnoreCase( "null" ) ) {
        	appointmentUrl = null;
        }

        phoneNumbers = new HashMap<>();
    }

    public Dealer()
    {
        super();
    }

    // Populate the phone numbers, URL and hours from the dealer details JSON
    public void parseDetails(JSONObject jsonData) throws JSONException
    {

        // The object may come from the no-argument constructor, which leaves the map null.
        if (phoneNumbers == null)
        {
            phoneNumbers = new HashMap<>();
        }

        JSONObject dealerData = jsonData.getJSONObject("data");

        // Extract Dealer Details
        JSONObject jsonDealerDetal = dealerData.getJSONObject("dealer");

        // Extract Phone Numbers. These might be empty strings depending on dealer data
        String phone = jsonDealerDetal.getString("phone");
        // Each number is formatted and then passed to putPhone, which drops empty results; a
        // second put under the same label replaces the first.
        phone = CommonUtils.formatPhoneNumber(phone);
        putPhone("Phone", phone);
        phone = jsonDealerDetal.getString("tollFreePhone");
        phone = CommonUtils.formatPhoneNumber(phone);
        putPhone("Toll Free", phone);
        phone = jsonDealerDetal.getString("salesPhone");
        phone = CommonUtils.formatPhoneNumber(phone);
        putPhone("Sales", phone);
        phone = jsonDealerDetal.getString("partsPhone");
        phone = CommonUtils.formatPhoneNumber(phone);
        putPhone("Parts", phone);
        phone = jsonDealerDetal.getString("servicePhone");
        phone = CommonUtils.formatPhoneNumber(phone);
        putPhone("Service", phone);
        phone = jsonDealerDetal.getString("bodyShopPhone");
        phone = CommonUtils.formatPhoneNumber(phone);
        putPhone("Body Shop", phone);
        phone = jsonDealerDetal.getString("usedPhone");
        phone = CommonUtils.formatPhoneNumber(phone);
        putPhone("Used", phone);

        // Update the URL to exclude http://
        shortName = jsonDealerDetal.getString("url");
        if (shortName != null && !shortName.isEmpty() && shortName.startsWith("http://"))
        {
            shortName = shortName.substring(7);
        }

        // Extract Hours
        JSONArray jsonHoursArray = dealerData.getJSONArray("dealerHours");

        // If the opening hours are not empty, let's grab the hours
        if (jsonHoursArray != null && jsonHoursArray.length() > 0)
        {
            // Let's first get the open hours for service
            boolean serviceHoursFound = hasOpenHoursFor(jsonHoursArray, "Service");

            // If no service hours found, let's get the showroom ones
            boolean hasHours = serviceHoursFound || hasOpenHoursFor(jsonHoursArray, "Showroom");

            // If we found any hours
            if (hasHours)
            {
                // isOpen changes only when the hours array is non-empty; an empty array leaves its
                // earlier value.
                this.isOpen = true;
            }
            else
            {
                this.isOpen = false;
            }
        }
    }

    private void putPhone(String kind, String number)
    {
        // Null or empty values are skipped so the map holds only numbers that can be shown.
        if (kind != null && !kind.isEmpty() && number != null && !number.isEmpty())
        {
            phoneNumbers.put(kind, number);
        }
    }

    /**
     * String.matches tests the whole department text, so "Service" matches only a row whose
     * department is exactly that. In a matching row, the first string value other than dealerCode,
     * department or CLOSED triggers parseHours, and boolean flags are skipped. The outer loop
     * keeps going, so a later matching row overwrites the parsed hours.
     */
    private boolean hasOpenHoursFor(JSONArray jsonHoursArray, String department) throws JSONException
    {
        boolean hasHours = false;
        for (int i = 0; i < jsonHoursArray.length(); i++)
        {
            JSONObject jsonHoursDepartment = jsonHoursArray.getJSONObject(i);
            String dept = jsonHoursDepartment.getString("department");
            if (dept.matches(department))
            {
                // Iterate over keys for each department
                Iterator<String> keys = jsonHoursDepartment.keys();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    // Ignore all keys that have boolean values. The rest of the keys are hours
                    if (!(jsonHoursDepartment.get(key) instanceof String))
                    {
                        continue;
                    }
                    // Ignore specific keys
                    else if (key.matches("dealerCode") || key.matches("department"))
                    {
                        continue;
                    }
                    else
                    {
                        // Ignore hours that are explicitly "CLOSED"
                        if (((String) jsonHoursDepartment.get(key)).matches("CLOSED"))
                        {
                            continue;
                        }
                        else
                        {
                            hasHours = true;
                            parseHours(jsonHoursDepartment);
                            // Leaves only the key loop; one string value is enough to parse the
                            // row's whole week.
                            break;
                        }
                    }

                }
            }
        }
        return hasHours;
    }

    private void parseHours(JSONObject jsonHoursDepartment) throws JSONException
    {
        this.isOpen = true;

        // Each day becomes "open - close", for example "9:00 AM - 6:00 PM", stored in the
        // inherited fax, email, hours, services, type and brand fields. A missing day key or
        // 24-hour flag throws JSONException.
        fax = jsonHoursDepartment.getString("mondayOpen") + " - " + jsonHoursDepartment.getString("mondayClosed");
        boolean mon24 = jsonHoursDepartment.getBoolean("mondayTwentyFourHour");
        tuesdayHours = jsonHoursDepartment.getString("tuesdayOpen") + " - " + jsonHoursDepartment.getString("tuesdayClosed");
        boolean tue24 = jsonHoursDepartment.getBoolean("tuesdayTwentyFourHour");
        email = jsonHoursDepartment.getString("wednesdayOpen") + " - " + jsonHoursDepartment.getString("wednesdayClosed");
        boolean wed24 = jsonHoursDepartment.getBoolean("wednesdayTwentyFourHour");
        hours = jsonHoursDepartment.getString("thursdayOpen") + " - " + jsonHoursDepartment.getString("thursdayClosed");
        boolean thu24 = jsonHoursDepartment.getBoolean("thursdayTwentyFourHour");
        services = jsonHoursDepartment.getString("fridayOpen") + " - " + jsonHoursDepartment.getString("fridayClosed");
        boolean fri24 = jsonHoursDepartment.getBoolean("fridayTwentyFourHour");
        type = jsonHoursDepartment.getString("saturdayOpen") + " - " + jsonHoursDepartment.getString("saturdayClosed");
        boolean sat24 = jsonHoursDepartment.getBoolean("saturdayTwentyFourHour");
        brand = jsonHoursDepartment.getString("sundayOpen") + " - " + jsonHoursDepartment.getString("sundayClosed");
        boolean sun24 = jsonHoursDepartment.getBoolean("sundayTwentyFourHour");

        // Now Parse the variables into our existing String[] object
        categories = new String[]{ fax, tuesdayHours, email, hours, services, type, brand };

        // Replace "closed" and 24-hour days with localized strings
        boolean toTheBoolArray[] = {  mon24, tue24, wed24, thu24, fri24, sat24, sun24, };
        // category runs Mon to Sun, as the hours rows, and toTheBoolArray must keep that same
        // order. The 24-hour check runs second, so it overrides Closed.
        for ( int i = 0 ; i < categories.length ; i++ )
        {
        	// The whole "open - close" text is compared, so a day is replaced only when that full
        	// text equals closed in any case.
        	if ( categories[i].equalsIgnoreCase( "closed") )
        	{
        		// Localized text is read through MoparApp.getInstance(), which must be set before
        		// any hours are parsed.
        		categories[i] = MoparApp.getInstance().getResources().getString( R.string.Find_A_Dealer_Find_A_Dealer_Content_Closed );
        	}
        	
        	if ( toTheBoolArray[i] )
        	{
        		categories[i] = MoparApp.getInstance().getResources().getString( R.string.Find_A_Dealer_Find_A_Dealer_Content_Twenty_Four_Hours );
        	}
        }
        
    }
}
