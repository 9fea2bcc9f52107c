/*
 * Dropdown of localized three-letter month names whose selection is read and set as 0-based
 * Calendar month indexes. The names come from formatting a shared Calendar with pattern MMM, and a
 * LinkedHashMap maps each name back to its index in January-to-December order.
 */
package com.selnoto.one.ui;

import com.codename1.l10n.SimpleDateFormat;

import java.util.Calendar;
import java.util.LinkedHashMap;

public class MonthDropdown extends Dropdown {
    private LinkedHashMap<String, Integer> months = new LinkedHashMap<>();
    private SimpleDateFormat formatter = new SimpleDateFormat("MMM");
    private Calendar c = Calendar.getInstance();

    public MonthDropdown(int m){
        // Day 1 keeps the shared calendar from rolling over when its month changes, e.g. setting
        // February while on the 30th would give March.
        c.set(Calendar.DAY_OF_MONTH, 1); // Needed to ensure months like Feb show
        initMonthMap();
        setItems(months.keySet(), getMonthStr(m));
    }

    public MonthDropdown() {
        // Index 0 selects January.
        this(0);
    }

    public void setSelected(int monthIndex, boolean invokeListeners){
        super.setSelectedByString(getMonthStr(monthIndex), invokeListeners);
    }

    public void setSelected(int monthIndex){
        setSelected(monthIndex, true);
    }

    @Override
    public Integer getSelected() {
        // Null when the selected text is not one of the twelve names.
        return months.get(super.getSelectedString());
    }

    /**
     * Unboxing throws NullPointerException for a name that is not in the map.
     */
    public int getMonthInt(String month){
        return months.get(month);
    }

    private void initMonthMap(){
        for(int i = 0; i < 12; i++) {
            months.put(getMonthStr(i), i);
        }
    }

    public String getMonthStr(int monthInt){
        c.set(Calendar.MONTH, monthInt);

        return formatter.format(c.getTime());
    }


}
