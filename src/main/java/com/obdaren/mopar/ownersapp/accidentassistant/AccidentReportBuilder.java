/*
 * Assembles an HTML body for an accident email and collects the photo URIs to send with it.
 * Callers use one of the two static methods, and each of them makes a fresh builder so the html
 * buffer starts empty. The full report reads vehicles, people and the accident record from the
 * content providers, while the insurance report renders a single InsuranceRecord. Every section
 * writes into the shared html buffer and adds photos to the caller's attachments list, so that
 * list must accept add and holds the new URIs once the call returns. Resource strings and stored
 * user text are HTML-escaped before they are appended.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.ConProvAccident;
import com.obdaren.mopar.ownersapp.data.ConProvAccidentPeople;
import com.obdaren.mopar.ownersapp.data.ConProvAccidentVehicles;
import com.obdaren.vehicleinfo.ram.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AccidentReportBuilder {
    Context context;
    List<Uri> attachments;
    /**
     * Buffer that every append method writes into; it is read only once, by toString at the end of
     * a build.
     */
    StringBuilder html;
    String headingOpen;
    String headingClose;
    /**
     * Opening span that colours a value in the brand colour; valueClose must follow each use so
     * that spans do not nest.
     */
    String valueOpen;
    String valueClose;

    /**
     * A builder serves one build, because its html buffer is never cleared; this is why both
     * static methods create a new instance.
     */
    private AccidentReportBuilder(Context context, List<Uri> attachments) {
        this.context = context;
        this.attachments = attachments;
        // Masking with 0xFFFFFF drops the alpha byte so the CSS colour has six hex digits; a brand
        // colour of 0xFF1A2B3C becomes "#1A2B3C".
        String colorString = String.format("#%06X", 0xFFFFFF & MoparApp.brandMainColor);
        headingOpen = "<h3>";
        headingClose = "</h3>";
        valueOpen = "<span style=\"color:" + colorString + ";\">";
        valueClose = "</span>";
        html = new StringBuilder();
    }

    /**
     * Returns the full accident report and appends every vehicle, person and accident photo URI it
     * finds to attachments, in the order the sections are written.
     */
    public static String buildReport(Context context, List<Uri> attachments) {
        AccidentReportBuilder builder = new AccidentReportBuilder(context, attachments);
        return builder.buildDocument();
    }

    /**
     * Returns a report holding only the insurance section for record, which must not be null, and
     * appends record.photoUri to attachments when it is set.
     */
    public static String buildInsuranceReport(Context context, InsuranceRecord record,
                                              List<Uri> attachments) {
        AccidentReportBuilder builder = new AccidentReportBuilder(context, attachments);
        return builder.buildInsuranceDocument(record);
    }

    /**
     * The heading is inserted without escaping, so callers pass strings that have already gone
     * through getResourceText.
     */
    private void appendHeading(String heading) {
        html.append(headingOpen);
        html.append(heading);
        html.append(headingClose);
    }

    /**
     * Wraps value in the brand-coloured span without escaping it, so callers must pass text that
     * is already HTML-encoded.
     */
    private void appendValue(String value) {
        html.append(valueOpen);
        html.append(value);
        html.append(valueClose);
    }

    /**
     * Looks up a string resource and escapes it, so characters such as & or < in translations
     * cannot break the markup.
     */
    private String getResourceText(int resId) {
        return TextUtils.htmlEncode(context.getResources().getString(resId));
    }

    /**
     * Writes the title block, then the vehicles, people, location and what-happened sections in
     * that fixed order; each section heading is written even when its content turns out empty.
     */
    private String buildDocument() {
        String emailSubject = getResourceText(R.string.Accident_Assistant_Document_An_Accident_Email_Subject);
        String reportSent = getResourceText(R.string.Accident_Assistant_Accident_Report_Report_Sent);
        String vehicleHeader = getResourceText(R.string.Accident_Assistant_Document_An_Accident_Vehicle_Cell_Title);
        String peopleHeader = getResourceText(R.string.Accident_Assistant_Document_An_Accident_People_Cell_Title);
        String locationHeader = getResourceText(R.string.Accident_Assistant_Document_An_Accident_Location_Cell_Title);
        String whatHappenedHeader = getResourceText(R.string.Accident_Assistant_Document_An_Accident_What_Happened_Title);
        String sentOnDate = reportSent + ": ";

        // The title block is one h3 holding the subject and then, after a line break, the sent-on
        // date.
        html.append(headingOpen);
        html.append(emailSubject);
        html.append("<br/>");
        html.append(sentOnDate);
        // The pattern is fixed to month/day/four-digit year with the US locale, so the sent date
        // reads the same whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        html.append(sdf.format(new Date()));
        html.append(headingClose);
        html.append("<br/><br/><br/>");

        appendHeading(vehicleHeader);
        html.append("<br/><br/>");
        appendVehicles();

        appendHeading(peopleHeader);
        html.append("<br/><br/>");
        appendPeople();

        appendHeading(locationHeader);
        html.append("<br/><br/>");
        appendLocation();
        // Photos of the accident itself produce no markup; they only join the attachments, after
        // the vehicle and people photos.
        appendPhotos();

        appendHeading(whatHappenedHeader);
        html.append("<br/><br/>");
        appendWhatHappened();

        return html.toString();
    }

    /**
     * Unlike the full report, this title carries no sent date and is written through
     * appendHeading.
     */
    private String buildInsuranceDocument(InsuranceRecord record) {
        String emailSubject = getResourceText(
                R.string.Accident_Assistant_Document_An_Accident_Email_Subject);

        appendHeading(emailSubject);
        html.append("<br/><br/><br/>");
        appendInsuranceInfo(record);

        return html.toString();
    }

    private void appendInsuranceInfo(InsuranceRecord record) {
        String heading = getResourceText(
                R.string.Accident_Assistant_Accident_Report_Insurance_Info_Header);
        String policy = getResourceText(
                R.string.Accident_Assistant_General_Policy_Number);
        String effective = getResourceText(
                R.string.Accident_Assistant_Insurance_Effective__Placeholder);
        String expires = getResourceText(
                R.string.Accident_Assistant_General_Expiration_Date);
        String yearMakeModel = getResourceText(
                R.string.Accident_Assistant_Insurance_Year_Make_Model_Placeholder);
        String vin = getResourceText(
                R.string.Accident_Assistant_Insurance_VIN_Placeholder);

        appendHeading(heading);
        html.append("<br/><br/>");

        // The holder's name line is plain text; the address that follows sits inside the
        // brand-coloured span.
        if (!TextUtils.isEmpty(record.name)) {
            html.append(TextUtils.htmlEncode(record.name));
            html.append("<br/>");
        }

        // Everything up to valueClose forms one coloured address line built from up to five parts.
        html.append(valueOpen);

        // A separator is added only when both neighbouring parts have text. Address "12 Elm St",
        // address2 "Apt 4", city "Springfield", state "ST" and zip "12345" give "12 Elm St Apt 4,
        // Springfield ST 12345". Without address2 the result is "12 Elm St, Springfield ST 12345".
        if (!TextUtils.isEmpty(record.address)) {
            html.append(TextUtils.htmlEncode(record.address));

            if (!TextUtils.isEmpty(record.address2)) {
                html.append(' ');
            }
        }

        if (!TextUtils.isEmpty(record.address2)) {
            html.append(TextUtils.htmlEncode(record.address2));
        }

        if ((!TextUtils.isEmpty(record.address) ||
                !TextUtils.isEmpty(record.address2)) &&
                !TextUtils.isEmpty(record.city)) {
            html.append(", ");
        }

        if (!TextUtils.isEmpty(record.city)) {
            html.append(TextUtils.htmlEncode(record.city));
            html.append(' ');
        }

        if (!TextUtils.isEmpty(record.state)) {
            html.append(TextUtils.htmlEncode(record.state));
            html.append(' ');
        }

        if (!TextUtils.isEmpty(record.zip)) {
            html.append(TextUtils.htmlEncode(record.zip));
        }

        html.append(valueClose);
        html.append("<br/>");

        // Each labelled line appears only when its value is non-empty, so a record holding just a
        // VIN prints one labelled line.
        if (!TextUtils.isEmpty(record.policyNumber)) {
            html.append(policy);
            html.append(": ");
            html.append(TextUtils.htmlEncode(record.policyNumber));
            html.append("<br/>");
        }

        if (!TextUtils.isEmpty(record.startDate)) {
            html.append(effective);
            html.append(": ");
            html.append(TextUtils.htmlEncode(record.startDate));
            html.append("<br/>");
        }

        if (!TextUtils.isEmpty(record.endDate)) {
            html.append(expires);
            html.append(": ");
            html.append(TextUtils.htmlEncode(record.endDate));
            html.append("<br/>");
        }

        if (!TextUtils.isEmpty(record.carInfo)) {
            html.append(yearMakeModel);
            html.append(": ");
            html.append(TextUtils.htmlEncode(record.carInfo));
            html.append("<br/>");
        }

        if (!TextUtils.isEmpty(record.vin)) {
            html.append(vin);
            html.append(": ");
            html.append(TextUtils.htmlEncode(record.vin));
            html.append("<br/>");
        }

        html.append("<br/><br/><br/>");

        // The insurance photo goes to attachments only; no markup refers to it.
        if (record.photoUri != null) {
            attachments.add(record.photoUri);
        }
    }

    /**
     * Lists each stored vehicle as up to four plain lines (name, year-make-model, insurance,
     * plate) and queues its non-null photos in slot order.
     */
    private void appendVehicles() {
        List<AccidentVehicle> vehicles =
                ConProvAccidentVehicles.getInstance(context).listVehicles();

        // With no vehicles nothing is written, not even the trailing break, so the people heading
        // follows the vehicle heading's breaks directly.
        if (vehicles == null || vehicles.size() == 0) {
            return;
        }

        // anyVisible decides whether a gap follows the vehicle, so a vehicle with only photos adds
        // attachments but no blank lines.
        for (AccidentVehicle vehicle : vehicles) {
            boolean anyVisible = false;

            if (!TextUtils.isEmpty(vehicle.name)) {
                html.append(TextUtils.htmlEncode(vehicle.name));
                html.append("<br/>");
                anyVisible = true;
            }

            if (!TextUtils.isEmpty(vehicle.yearMakeModel)) {
                html.append(TextUtils.htmlEncode(vehicle.yearMakeModel));
                html.append("<br/>");
                anyVisible = true;
            }

            if (!TextUtils.isEmpty(vehicle.insurance)) {
                html.append(TextUtils.htmlEncode(vehicle.insurance));
                html.append("<br/>");
                anyVisible = true;
            }

            if (!TextUtils.isEmpty(vehicle.plate)) {
                html.append(TextUtils.htmlEncode(vehicle.plate));
                html.append("<br/>");
                anyVisible = true;
            }

            if (vehicle.photo1Uri != null) {
                attachments.add(vehicle.photo1Uri);
            }

            if (vehicle.photo2Uri != null) {
                attachments.add(vehicle.photo2Uri);
            }

            if (vehicle.photo3Uri != null) {
                attachments.add(vehicle.photo3Uri);
            }

            // For example, a vehicle with only a plate writes the plate, one break, then two more,
            // three breaks in all.
            if (anyVisible) {
                html.append("<br/><br/>");
            }
        }

        // One extra break after the last vehicle separates the list from the next heading.
        html.append("<br/>");
    }

    /**
     * Each person shows name, role and license as plain lines, and address, phone and email inside
     * one coloured span.
     */
    private void appendPeople() {
        List<AccidentPerson> people =
                ConProvAccidentPeople.getInstance(context).listPeople();

        if (people == null || people.size() == 0) {
            return;
        }

        for (AccidentPerson person : people) {
            boolean anyVisible = false;

            if (!TextUtils.isEmpty(person.name)) {
                html.append(TextUtils.htmlEncode(person.name));
                html.append("<br/>");
                anyVisible = true;
            }

            if (!TextUtils.isEmpty(person.role)) {
                html.append(TextUtils.htmlEncode(person.role));
                html.append("<br/>");
                anyVisible = true;
            }

            if (!TextUtils.isEmpty(person.license)) {
                html.append(TextUtils.htmlEncode(person.license));
                html.append("<br/>");
                anyVisible = true;
            }

            // This span wraps the contact lines and is written for every person, including one
            // with no contact details.
            html.append(valueOpen);

            if (!TextUtils.isEmpty(person.address)) {
                html.append(TextUtils.htmlEncode(person.address));
                html.append("<br/>");
                anyVisible = true;
            }

            if (!TextUtils.isEmpty(person.phone)) {
                html.append(TextUtils.htmlEncode(person.phone));
                html.append("<br/>");
                anyVisible = true;
            }

            if (!TextUtils.isEmpty(person.email)) {
                html.append(TextUtils.htmlEncode(person.email));
                html.append("<br/>");
                anyVisible = true;
            }

            html.append(valueClose);

            if (person.photoUri != null) {
                attachments.add(person.photoUri);
            }

            if (anyVisible) {
                html.append("<br/><br/>");
            }
        }

        html.append("<br/>");
    }

    /**
     * The accident description is written as one coloured value followed by four breaks; with no
     * accident or an empty description only the heading remains.
     */
    private void appendLocation() {
        AccidentData accident = ConProvAccident.getInstance(context).getAccident();

        if (accident != null && !TextUtils.isEmpty(accident.description)) {
            appendValue(TextUtils.htmlEncode(accident.description));
            html.append("<br/><br/><br/><br/>");
        }
    }

    /**
     * Each stored path string is parsed into a Uri and appended to attachments; no HTML is written
     * here.
     */
    private void appendPhotos() {
        AccidentData accident = ConProvAccident.getInstance(context).getAccident();

        if (accident != null && accident.photoPaths != null) {
            for (String path : accident.photoPaths) {
                attachments.add(Uri.parse(path));
            }
        }
    }

    /**
     * Notes are written as plain escaped text, not inside the coloured span, and are left out when
     * empty.
     */
    private void appendWhatHappened() {
        // This reads the accident from the provider again, as appendLocation and appendPhotos do,
        // so the three sections each make their own getAccident call.
        AccidentData accidentData = ConProvAccident.getInstance(context).getAccident();

        if (accidentData != null && !TextUtils.isEmpty(accidentData.notes)) {
            html.append(TextUtils.htmlEncode(accidentData.notes));
            html.append("<br/><br/><br/><br/>");
        }
    }
}
