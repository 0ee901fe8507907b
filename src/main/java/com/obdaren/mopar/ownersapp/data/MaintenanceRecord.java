/*
 * Holds one vehicle maintenance entry as public fields and renders it as HTML for display. A new
 * record starts at the current date and time with mileage -1, which the renderer reads as no
 * mileage. compositeKey joins prefix and title, and buildDescriptionHtml returns the HTML while
 * also adding the record's attachment URIs to a list the caller passes in.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.Context;
import android.net.Uri;

import com.obdaren.mopar.ownersapp.vehiclemaintenance.FilterCategory;
import com.obdaren.vehicleinfo.ram.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class MaintenanceRecord implements Serializable {
    public Calendar date;
    public int mileage;
    public String serviceProvider;
    public String location;
    public List<FilterCategory> maintenanceItems;
    public ArrayList<String> attachmentUris;
    public List<String> servicesPerformed;
    public String title;
    public String notes;
    public String prefix;
    public boolean synced;

    /**
     * a default constructor
     */
    public MaintenanceRecord() {
        date = GregorianCalendar.getInstance();
        mileage = -1;
    }

    /**
     * @return a composite key, combining prefix and title
     */
    public String compositeKey() {
        // Both parts must be non-null and non-empty: prefix "A" with title "Oil" gives "AOil",
        // while an empty title gives null.
        if ((prefix != null) && (title != null) && !prefix.isEmpty() && !title.isEmpty()) {
            return (prefix + title);
        }
        return null;
    }

    /**
     * @param context application context
     * @param attachments list of attachments to append to
     * @return html formatted maintenance record data, suitable for display in UI widgets
     */
    public String buildDescriptionHtml(Context context, List<Uri> attachments) {
        StringBuilder sb = new StringBuilder();
        // The date uses the default locale's date style, so its text varies by device.
        DateFormat dateFormat = DateFormat.getDateInstance();


        // title
        sb.append(title).append("<br/>");

        // notes
        if ((notes != null) && !notes.isEmpty()) {
            // Notes are followed by a blank line that sets them apart from the labelled fields.
            sb.append(notes).append("<br/>").append("<br/>");
        }

        // date
        sb.append(context.getString(R.string.Vehicle_Maintenance_Content_Record_Hint_Date)).append(": ")
                .append(dateFormat.format(date.getTime())).append("<br/>");

        // mileage
        if (-1 != mileage) {
            // Labelled lines read "<label>: <value><br/>" with labels from string resources;
            // mileage 42000 gives "<label>: 42000<br/>", and -1 omits the line.
            sb.append(context.getString(R.string.Vehicle_Maintenance_Content_Record_Hint_Mileage)).append(": ")
                    .append(mileage).append("<br/>");
        }

        // service provider
        if ((serviceProvider != null) && !serviceProvider.isEmpty()) {
            sb.append(context.getString(R.string.Vehicle_Maintenance_Content_Record_Hint_ServiceProvider)).append(": ")
                    .append(serviceProvider).append("<br/>");
        }

        // location
        if ((location != null) && !location.isEmpty()) {
            sb.append(context.getString(R.string.Vehicle_Maintenance_Content_Record_Hint_Location)).append(": ")
                    .append(location).append("<br/>");
        }

        // services performed
        sb.append("<br/>").append(context.getString(R.string.Vehicle_Maintenance_Content_Record_ServicesPerformed)).append("<br/>");
        // Free-text services win; only a null or empty list falls back to the names of
        // maintenanceItems.
        if ((servicesPerformed != null) && !servicesPerformed.isEmpty()) {
            for (String servicePerformed : servicesPerformed) {
                sb.append(servicePerformed).append("<br/>");
            }
        } else { // this is a maintenance record from a maintenance item filter
            // maintenanceItems must be non-null whenever servicesPerformed is null or empty, since
            // this loop reads it directly.
            for (FilterCategory category : maintenanceItems) {
                sb.append(category.getName()).append("<br/>");
            }
        }
        sb.append("<br/>");

        // populate attachments
        if (attachmentUris != null) {
            // URIs are appended to the caller's list, keeping its existing entries; that list must
            // be non-null whenever attachmentUris is.
            for (String attachment : attachmentUris) {
                attachments.add(Uri.parse(attachment));
            }
        }
        return sb.toString();
    }

}
