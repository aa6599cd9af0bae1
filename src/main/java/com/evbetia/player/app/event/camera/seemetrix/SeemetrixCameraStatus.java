/*
 * Holds one Seemetrix reading as sixteen integer counters: how many people of each age band and
 * sex the camera reports as present, and how many as viewers. One constructor copies them from the
 * parser's nested result, and the provider sums each presence and viewer pair to rank the groups.
 * hasAudience reports whether the counters add up to a positive total. equals and hashCode compare
 * and mix all sixteen fields.
 */
package com.evbetia.player.app.event.camera.seemetrix;

import com.evbetia.player.app.event.camera.ICameraStatus;

/**
 * Fields are public and mutable, so the no-argument constructor yields all zeros that callers can
 * then set directly.
 */
public class SeemetrixCameraStatus implements ICameraStatus {
    /**
     * Presence counts, one per age band and sex; the provider adds each one to the viewer count of
     * the same group.
     */
    public int presenceChildMales      = 0;
    public int presenceChildFemales    = 0;
    public int presenceYoungMales      = 0;
    public int presenceYoungFemales    = 0;
    public int presenceAdultMales      = 0;
    public int presenceAdultFemales    = 0;
    public int presenceSeniorMales     = 0;
    public int presenceSeniorFemales   = 0;

    /**
     * Viewer counts for the same eight groups, paired with the presence fields by name in the
     * provider's sums.
     */
    public int viewersChildMales       = 0;
    public int viewersChildFemales     = 0;
    public int viewersYoungMales       = 0;
    public int viewersYoungFemales     = 0;
    public int viewersAdultMales       = 0;
    public int viewersAdultFemales     = 0;
    public int viewersSeniorMales      = 0;
    public int viewersSeniorFemales    = 0;

    public SeemetrixCameraStatus() {
    }

    /**
     * Copies from result.presense and result.viewers, each split into males and females with
     * children, youngs, adults and seniors; every one of these nested objects must be non-null or
     * a NullPointerException is thrown.
     */
    public SeemetrixCameraStatus(SeemetrixParser.Result result) {
        this.presenceChildMales    = result.presense.males.children;
        this.presenceChildFemales  = result.presense.females.children;
        this.presenceYoungMales    = result.presense.males.youngs;
        this.presenceYoungFemales  = result.presense.females.youngs;
        this.presenceAdultMales    = result.presense.males.adults;
        this.presenceAdultFemales  = result.presense.females.adults;
        this.presenceSeniorMales   = result.presense.males.seniors;
        this.presenceSeniorFemales = result.presense.females.seniors;

        // Children map to the Child fields, youngs to Young, adults to Adult and seniors to
        // Senior; swapping a pair here would send events under the wrong group names.
        this.viewersChildMales     = result.viewers.males.children;
        this.viewersChildFemales   = result.viewers.females.children;
        this.viewersYoungMales     = result.viewers.males.youngs;
        this.viewersYoungFemales   = result.viewers.females.youngs;
        this.viewersAdultMales     = result.viewers.males.adults;
        this.viewersAdultFemales   = result.viewers.females.adults;
        this.viewersSeniorMales    = result.viewers.males.seniors;
        this.viewersSeniorFemales  = result.viewers.females.seniors;
    }

    @Override
    public String toString() {
        return "SeemetrixCameraStatus [presenceChildMales=" + presenceChildMales + ", presenceChildFemales=" + presenceChildFemales
                + ", presenceYoungMales=" + presenceYoungMales + ", presenceYoungFemales=" + presenceYoungFemales + ", presenceAdultMales="
                + presenceAdultMales + ", presenceAdultFemales=" + presenceAdultFemales + ", presenceSeniorMales=" + presenceSeniorMales
                + ", presenceSeniorFemales=" + presenceSeniorFemales + ", viewersChildMales=" + viewersChildMales + ", viewersChildFemales="
                + viewersChildFemales + ", viewersYoungMales=" + viewersYoungMales + ", viewersYoungFemales=" + viewersYoungFemales
                + ", viewersAdultMales=" + viewersAdultMales + ", viewersAdultFemales=" + viewersAdultFemales + ", viewersSeniorMales="
                + viewersSeniorMales + ", viewersSeniorFemales=" + viewersSeniorFemales + "]";
    }

    /**
     * Mixes the same sixteen fields that equals compares, so equal statuses always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fields are mixed in alphabetical name order rather than declaration order; reordering
        // these lines changes hash values but not equality.
        result = prime * result + presenceAdultFemales;
        result = prime * result + presenceAdultMales;
        result = prime * result + presenceChildFemales;
        result = prime * result + presenceChildMales;
        result = prime * result + presenceSeniorFemales;
        result = prime * result + presenceSeniorMales;
        result = prime * result + presenceYoungFemales;
        result = prime * result + presenceYoungMales;
        result = prime * result + viewersAdultFemales;
        result = prime * result + viewersAdultMales;
        result = prime * result + viewersChildFemales;
        result = prime * result + viewersChildMales;
        result = prime * result + viewersSeniorFemales;
        result = prime * result + viewersSeniorMales;
        result = prime * result + viewersYoungFemales;
        result = prime * result + viewersYoungMales;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a plain status.
        if (getClass() != obj.getClass())
            return false;
        SeemetrixCameraStatus other = (SeemetrixCameraStatus) obj;
        if (presenceAdultFemales != other.presenceAdultFemales)
            return false;
        if (presenceAdultMales != other.presenceAdultMales)
            return false;
        if (presenceChildFemales != other.presenceChildFemales)
            return false;
        if (presenceChildMales != other.presenceChildMales)
            return false;
        if (presenceSeniorFemales != other.presenceSeniorFemales)
            return false;
        if (presenceSeniorMales != other.presenceSeniorMales)
            return false;
        if (presenceYoungFemales != other.presenceYoungFemales)
            return false;
        if (presenceYoungMales != other.presenceYoungMales)
            return false;
        if (viewersAdultFemales != other.viewersAdultFemales)
            return false;
        if (viewersAdultMales != other.viewersAdultMales)
            return false;
        if (viewersChildFemales != other.viewersChildFemales)
            return false;
        if (viewersChildMales != other.viewersChildMales)
            return false;
        if (viewersSeniorFemales != other.viewersSeniorFemales)
            return false;
        if (viewersSeniorMales != other.viewersSeniorMales)
            return false;
        if (viewersYoungFemales != other.viewersYoungFemales)
            return false;
        if (viewersYoungMales != other.viewersYoungMales)
            return false;
        return true;
    }

    /**
     * The test is one shared total: a single viewer in any group, with every other counter at
     * zero, is enough for true.
     */
    @Override
    public boolean hasAudience() {
        // Example: presenceAdultMales = 2 with all else 0 sums to 2 > 0, so true; all zeros sum to
        // 0, so false, and run then sends no events.
        return presenceAdultFemales + presenceAdultMales + presenceChildFemales + presenceChildMales + presenceSeniorFemales + presenceSeniorMales
                + presenceYoungFemales + presenceYoungMales + viewersAdultFemales + viewersAdultMales + viewersChildFemales + viewersChildMales
                + viewersSeniorFemales + viewersSeniorMales + viewersYoungFemales + viewersYoungMales > 0;
    }


}
