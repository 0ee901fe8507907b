/*
 * Requests a service contract summary for one VIN and last name through the ApiRequestTask hooks.
 * getUrl builds the query, parseMetadata turns a non-"0" error_code into the metadata, and
 * parseResult builds a ServiceContract only when error_code is "0". The static cache fields are
 * cleared at the start of each parse and filled again only after a complete success. After a
 * failed or error reply no cache is left, so ServiceContractFragment loads again next time.
 */
package com.obdaren.mopar.ownersapp.servicecontract;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.ApiRequestTask;
import com.obdaren.mopar.ownersapp.common.ResultCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns the service contract summary or the server's error code.
 * The last successful result is kept in the static cached fields.
 */
public class ServiceContractLoader extends ApiRequestTask {

    /**
     * The static cache is shared by all instances and read by ServiceContractFragment to decide
     * whether to load.
     */
    public static Calendar cachedTime;
    public static String cachedVin;
    public static String cachedLastName;
    public static ServiceContract cachedContract;

    private String vin;
    private String dealerCode;
    private String lastName;

    /**
     * Read once, when the class loads; later changes to MoparApp.wwwUrlPrefix do not affect it.
     */
    private static final String baseUrl = MoparApp.wwwUrlPrefix;

    public ServiceContractLoader(String vin, String dealerCode, String lastName, ResultCallback<ServiceContract> callback) {
        super(callback, baseUrl.matches("https://uat.") || baseUrl.matches("https://test.") );
        this.vin = vin;
        this.dealerCode = dealerCode;
        this.lastName = lastName;
    }

    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("chrysler");
        sb.append(".com/srvcont/CustomerController");
        sb.append("?KEY=").append(vin);
        sb.append("&VIN=").append(vin);

        try {
            // UTF-8 is always available on the Java platform, so the catch that would leave LNAME
            // empty is not reached.
            sb.append("&LNAME=").append(URLEncoder.encode(lastName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {}

        sb.append("&PGM=summary");
        sb.append("&module=MainInq");
        sb.append("&SCNO=");
        sb.append("&ODOM=");
        sb.append("&service=json");

        return sb.toString();
    }

    @Override
    protected void onBeforeRequest() {
        MoparApp.getInstance().subscribePushChannel("Application_Timeout");
    }

    @Override
    protected Object parseMetadata(JSONObject json) {

        try {
            String errorCode = json.getString("error_code");
            if (errorCode != null && !"0".equals(errorCode)) {
                return errorCode;
            }
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    protected Object parseResult(JSONObject jsonObject) {
        return parseContract(jsonObject);
    }

    /**
     * The cache is cleared first, so any path that returns null leaves nothing cached.
     */
    protected ServiceContract parseContract(JSONObject json) {

        cachedTime = null;
        cachedVin = null;
        cachedLastName = null;
        cachedContract = null;

        ServiceContract contract = null;

        try {

            // Any code other than "0" skips parsing and returns null.
            if ("0".equals(json.getString("error_code"))) {
                JSONObject jsonSummary = json.getJSONObject("contract_summary");
                contract = new ServiceContract();

                // Dates are expected as year-month-day and parse to midnight of that day in the
                // device time zone.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                contract.dealerName = jsonSummary.getString("Dealer_name").trim();
                contract.dealerAddressLine1 = jsonSummary.getString("Dealer_address_line_1").trim();
                contract.dealerAddressLine2 = jsonSummary.getString("Dealer_address_line_2").trim();
                contract.dealerCity = jsonSummary.getString("Dealer_city").trim();
                contract.dealerState = jsonSummary.getString("Dealer_state").trim();
                contract.dealerZip = jsonSummary.getString("Dealer_zip").trim();
                // Both calendars start at the current time and are overwritten by setTime once the
                // date strings parse.
                contract.effectiveDate = GregorianCalendar.getInstance();
                contract.expirationDate = GregorianCalendar.getInstance();
                contract.currentOdometer = jsonSummary.getInt("Current_odometer");
                contract.expirationOdometer = jsonSummary.getInt("Expire_odometer");
                contract.planDescription = jsonSummary.getString("Plan_description").trim();

                String effectiveDate = jsonSummary.getString("Plan_effective_date");
                String expirationDate = jsonSummary.getString("Plan_expiration_date");

                contract.effectiveDate.setTime(dateFormatter.parse(effectiveDate));
                contract.expirationDate.setTime(dateFormatter.parse(expirationDate));

                // The cache is written only after every field has parsed, so it never holds a
                // partial contract.
                cachedTime = GregorianCalendar.getInstance();
                cachedVin = vin;
                cachedLastName = lastName;
                cachedContract = contract;
            }
        } catch (Exception e) {
            contract = null;
        }
        return contract;
    }

}
