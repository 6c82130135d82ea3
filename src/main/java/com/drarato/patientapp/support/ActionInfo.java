package com.drarato.patientapp.support;

public class ActionInfo {

    private String title;
    private String subtitle;
    private boolean internal;
    private String url;
    private int iconRes;
    private int colorRes;

    public static ActionInfo createInternal(String title, String subtitle, int iconRes, int colorRes) {
        ActionInfo info = new ActionInfo();
        info.title = title;
        info.internal = true;
        info.subtitle = subtitle;
        info.iconRes = iconRes;
        info.colorRes = colorRes;
        return info;
    }

    public static ActionInfo createExternal(String url) {
        ActionInfo info = new ActionInfo();
        info.url = url;
        info.internal = false;
        return info;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isInternal() {
        return internal;
    }
}
