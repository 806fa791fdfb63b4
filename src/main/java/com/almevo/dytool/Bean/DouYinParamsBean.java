package com.almevo.dytool.Bean;

/**
 * The request body sent to the parse service: {"sourceURL": link}.
 */
public class DouYinParamsBean {

    private String sourceURL;

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }
}
