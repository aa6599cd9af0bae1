/*
 * Holds the four audience counts read from a Sony camera, split by presence or viewer and by male
 * or female. These counts decide whether an audience is present, and the provider classifies them
 * into an event label. equals and hashCode both use all four counts.
 */
package com.evbetia.player.app.event.camera.sony

import com.evbetia.player.app.event.camera.ICameraStatus

data class SonyCameraStatus(
    var presenceAdultMales: Int = 0,
    var presenceAdultFemales: Int = 0,
    var viewersAdultMales: Int = 0,
    var viewersAdultFemales: Int = 0
) : ICameraStatus {

    override fun hasAudience(): Boolean {
        // Counts are summed without clamping, so presence males 2 with viewer males -2 gives false
        // even though the provider would see two males.
        return presenceAdultFemales + presenceAdultMales + viewersAdultFemales + viewersAdultMales > 0
    }

    public override fun toString(): String {
        return "SonyCameraStatus [presenceAdultMales=" + presenceAdultMales + ", presenceAdultFemales=" +
                presenceAdultFemales + ", viewersAdultMales=" + viewersAdultMales + ", viewersAdultFemales=" +
                viewersAdultFemales + "]"
    }

    public override fun equals(o: Any?): Boolean {
        if (this === o) {
            // Same object
            return true
        }
        if (o !is SonyCameraStatus) {
            return false
        }
        val status = o
        if (this.presenceAdultMales != status.presenceAdultMales) {
            return false
        }
        if (this.presenceAdultFemales != status.presenceAdultFemales) {
            return false
        }
        if (this.viewersAdultMales != status.viewersAdultMales) {
            return false
        }
        if (this.viewersAdultFemales != status.viewersAdultFemales) {
            return false
        }
        return true
    }

    /**
     * Built from the same four fields equals compares, so equal statuses hash alike; for example,
     * (1,0,0,0) gives 1×31³ = 29791.
     */
    public override fun hashCode(): Int {
        var result: Int = presenceAdultMales
        result = 31 * result + presenceAdultFemales
        result = 31 * result + viewersAdultMales
        result = 31 * result + viewersAdultFemales
        return result
    }
}
