/*
 * Plain, mutable data holder for one service contract summary, filled by
 * ServiceContractLoader.parseContract and shown by ServiceContractFragment.
 */
package com.obdaren.mopar.ownersapp.servicecontract;

import java.util.Calendar;

public class ServiceContract {
    public String dealerName;
    public String dealerAddressLine1;
    public String dealerAddressLine2;
    public String dealerCity;
    public String dealerState;
    public String dealerZip;
    public Calendar effectiveDate;
    public Calendar expirationDate;
    public int currentOdometer;
    public int expirationOdometer;
    public String planDescription;
}
