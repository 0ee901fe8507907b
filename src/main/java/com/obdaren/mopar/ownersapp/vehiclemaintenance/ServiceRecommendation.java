/*
 * One service recommendation text, with a flag for priority items.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

public class ServiceRecommendation {
    public String description;
    public boolean priority;
}
