package com.drarato.patientapp.support;

public interface WebViewListener {
    void onUrlChanged(String url);

    void onReady();

    void onPageLoaded(String url, boolean isOfflineContent, boolean isNeedToCachePage);
}
