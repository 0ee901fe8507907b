/*
 * Holds one parsed maintenance schedule: odometer reading and date, next service mileage,
 * recommendations.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import java.util.Calendar;
import java.util.List;

public class MaintenanceInfo {
    public String vin;
    public String userId;
    public int odometer;
    public Calendar lastReadingDate;
    public int futureMileage;
    public List<ServiceRecommendation> recommendations;
}
