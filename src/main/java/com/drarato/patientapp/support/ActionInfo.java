/*
 * Describes one list entry that is either a section, carrying a title, a location string and two
 * resource ids, or a header carrying only a header title. Entries are built only through the two
 * factory methods, and any field a factory does not set stays null or 0.
 */
package com.drarato.patientapp.support;

public class ActionInfo {

    private String title;
    private String location;
    private boolean section;
    private String headerTitle;
    private int htmlRes;
    private int pdfRes;

    public static ActionInfo createSection(String title, String location, int htmlRes, int pdfRes) {
        ActionInfo info = new ActionInfo();
        info.title = title;
        info.section = true;
        info.location = location;
        info.htmlRes = htmlRes;
        info.pdfRes = pdfRes;
        return info;
    }

    public static ActionInfo createHeader(String headerTitle) {
        ActionInfo info = new ActionInfo();
        info.headerTitle = headerTitle;
        info.section = false;
        return info;
    }

    public String getLocation() {
        return location;
    }

    public int getHtmlRes() {
        return htmlRes;
    }

    public int getPdfRes() {
        return pdfRes;
    }

    public String getTitle() {
        return title;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public boolean isSection() {
        return section;
    }
}
