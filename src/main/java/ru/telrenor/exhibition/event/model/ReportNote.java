/*
 * Plain holder for a note linked to a report through report_id.
 */
package ru.telrenor.exhibition.event.model;

import java.util.Date;

public class ReportNote {

    public int report_id;
    public Date created_at;
    public String title;
    public String body;
    public String date;
    public int id;

}
