/*
 * Builds a SonyCameraStatus with male and female presence counts from a JSON inference payload
 * read from a stream. parse reads the stream as UTF-8 text and passes it to extractPersons, which
 * takes the "O" string of the first "Inferences" entry and hands it to AitriosDecoder. The decoded
 * detections are stored in persons and mapped to Person values, which parse then counts by gender
 * string.
 */
package com.evbetia.player.app.event.camera.sony

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.camera.IAudienceRresultParser
import com.evbetia.player.app.event.camera.sony.helpers.AitriosDecoder
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import javax.xml.parsers.ParserConfigurationException
import org.json.JSONArray
import org.json.JSONObject
import org.xml.sax.SAXException

class SonyParser : IAudienceRresultParser {

    /**
     * Holds the detections from the latest decode that succeeded; a parse whose decode fails
     * leaves the previous list in place.
     */
    var persons: List<AitriosDecoder.PersonDetection>? = null

    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    override fun parse(`in`: InputStream): SonyCameraStatus {
        // The stream is read outside the try, so a read failure propagates as IOException instead
        // of producing a status.
        val bytes = `in`.readBytes()
        val jsonString = String(bytes, StandardCharsets.UTF_8)

        val status = SonyCameraStatus()

        try {

            val personList = extractPersons(jsonString)
            val detectedPersons: Int = personList?.size ?: 0

            // With no persons or a failed extraction, neither count is assigned and the status
            // keeps whatever values it was constructed with.
            if (detectedPersons > 0) {
                status.presenceAdultMales = personList?.count { it.genderString == "male" } ?: 0
                status.presenceAdultFemales = personList?.count { it.genderString == "female" } ?: 0
            }
        } catch (e: Throwable) {
        }
        return status
    }

    private fun extractPersons(jsonString: String?): List<Person>? {
        if (jsonString == null) return null
        val trimmed = jsonString.trim()
        if (trimmed.isEmpty()) return null

        try {
            val root = JSONObject(trimmed)
            val inferencesArr: JSONArray? = root.optJSONArray("Inferences")

            // Only the first inference entry is used; a missing or empty array gives null.
            if (inferencesArr == null || inferencesArr.length() == 0) return null

            val first: JSONObject? = inferencesArr.optJSONObject(0)
            val b64 = first?.optString("O", null)

            if (b64.isNullOrEmpty()) return null
            try {
                persons = AitriosDecoder.decodePersonsFromBase64(b64)
                return persons?.map { Person( it.gender) }

            } catch (e: Throwable) {
                AppContext.logger().error("SonyParser", e.message)

            }
        } catch (e: Throwable) {
            AppContext.logger().error("SonyParser", e.message)
        }
        return null
    }
}
