/*
 * Read-only settings filled by Gson; the getters return the parsed values unchanged.
 */
package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Settings of the 'open application' action: the application (package) to start and the extras
 * handed to it.
 */
public class TouchOpenApplicationModel {
    @Expose
    @SerializedName("applicationName")
    private String applicationName;
    @Expose
    @SerializedName("additionalParameters")
    private List<TouchOpenApplicationAdditParamsModel> additionalParameters;

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Null rather than empty when the JSON has no additionalParameters, so callers must check
     * before iterating; the model's own list is returned.
     */
    public List<TouchOpenApplicationAdditParamsModel> getAdditionalParameters() {
        return additionalParameters;
    }
}
