/*
 * Holds the reporting switches for a single play: whether an impression is recorded and under
 * which key, and whether a play count is recorded. The impression switch is fixed by the
 * constructor used, while play counting starts off and is set through enablePlayCount.
 */
package com.evbetia.player.app.report;

/**
 * Container class for widget/media reporting data
 */

public class ImpressionData
{
    public enum MediaTypes {
        image,
        video,
        content
    }

    final String impressionKey;
    final boolean isImpressionEnabled;
    /**
     * Not final and not set by either constructor, so it stays false until enablePlayCount(true)
     * is called.
     */
    boolean isPlayCountEnabled;

    /**
     * Create non-reporting ImpressionData object
     */
    public ImpressionData()
    {
        this.impressionKey = "";
        this.isImpressionEnabled = false;
    }

    /**
     * Create reporting ImpressionData object
     */
    public ImpressionData( String impressionRequestId)
    {
        // A null request id is stored as an empty key, but impressions stay enabled.
        this.impressionKey = null != impressionRequestId ? impressionRequestId : "";
        this.isImpressionEnabled = true;
    }

    public boolean isImpressionEnabled()
    {
        return isImpressionEnabled;
    }

    public boolean isPlayCountEnabled() {
        return isPlayCountEnabled;
    }

    /**
     * True when either flag is set; for example, a no-argument instance becomes reporting only
     * after enablePlayCount(true).
     */
    public boolean isReportingEnabled() {
        return isImpressionEnabled || isPlayCountEnabled;
    }

    public void enablePlayCount(boolean val)
    {
       this.isPlayCountEnabled = val;
    }
}
