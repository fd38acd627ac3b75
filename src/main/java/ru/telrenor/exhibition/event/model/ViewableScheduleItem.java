/*
 * Schedule entry that adds display state to report data: session, sub-item and opened flags,
 * favourite and registered marks, an attached view, and a reminder lead time stored as an enum
 * that converts to and from minutes.
 */
package ru.telrenor.exhibition.event.model;

import android.view.View;

public class ViewableScheduleItem extends ReportInfo {

    public ViewableScheduleItem parentItem;

    public View scheduleView;

    public boolean display = true;
    public boolean isSession = false;
    public boolean isSubitem = false;
    public boolean isOpened = false;

    public boolean isFavorite = false;
    public boolean isRegistered = false;


    public enum Reminding { r_no, r_15, r_30, r_60};
    public Reminding remind = Reminding.r_no;

    // reminder lead times in minutes
    int[] intervals = {0, 15, 30, 60};

    public int timeInterval(){
        switch (remind){
            case r_15:return 15;
            case r_30:return 30;
            case r_60:return 60;
            default:return 0;
        }
    }
    /**
     * Any other value leaves the current reminder unchanged.
     */
    public void setReminder(int i){
        switch (i){
            case 0:remind = Reminding.r_no;break;
            case 15:remind = Reminding.r_15;break;
            case 30:remind = Reminding.r_30;break;
            case 60:remind = Reminding.r_60;break;
            default:break;
        }
    }

    /**
     * The argument is an index into intervals, not minutes; index 2 needs more than 1,800,000 ms
     * left before parseDate's time.
     */
    public boolean reminderAvailable(int interval){
        // Index 0, no reminder, is always available, with no time check.
        if(interval == 0)return true;
        long delta = parseDate().getTime();
        delta -= System.currentTimeMillis();
        return (delta > intervals[interval] * 60 * 1000);
    }

    /**
     * True when either mark is set.
     */
    public boolean isSelected(){
        return isFavorite||isRegistered;
    }


}
