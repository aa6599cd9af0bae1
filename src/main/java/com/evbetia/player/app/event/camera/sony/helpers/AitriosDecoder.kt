/*
 * Decodes person detections from a base64 payload holding a FlatBuffers PersonAnalysisTop message,
 * which may carry a 4-byte prefix or be gzip-compressed. decodePersonsFromBase64 cleans and
 * decodes the text, logs what peekODecoded makes of the same input, and then lets
 * decodePersonsFromBytesSmart try several byte layouts, each through decodePersonsFromBytes.
 * peekODecoded returns the payload as JSON when it is JSON text, or a JSON summary of the decoded
 * genders otherwise. Decode errors are logged and turned into empty lists or null rather than
 * thrown.
 */
package com.evbetia.player.app.event.camera.sony.helpers

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.BoundingBox2d
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.PerceptionResult
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.Person
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.PersonAnalysisTop
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.PersonBody
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

object AitriosDecoder {
    private const val TAG = "AitriosDecoder"

    data class PersonDetection(
        val classId: Int,
        val score: Float,
        val x: Float,
        val y: Float,
        val w: Float,
        val h: Float,
        val gender: Int
    ) {
        /**
         * Code 1 gives "male" and 2 gives "female". Every other value, including the 0 from
         * extractGenderCode, gives "unknown".
         */
        val genderString: String
            get() = when (gender) {
                1 -> MALE
                2 -> FEMALE
                else -> UNKNOWN
            }
    }

    const val GENDER = "gender"
    const val GENDER_STRING = "genderString"
    const val FEMALE = "female"
    const val MALE = "male"
    const val UNKNOWN = "unknown"

    private fun extractGenderCode(person: Person): Int {
        // A missing face, attribute or gender at any step yields 0.
        val gState = person.face()?.attribute()?.gender()?.type() ?: 0
        return gState
    }

    fun decodePersonsFromBase64(base64: String): List<PersonDetection> {
        if (base64.isBlank()) return emptyList()

        // When "base64," is absent, substringAfter returns the whole input, so both prefixed and
        // bare payloads are accepted.
        val raw = base64.substringAfter("base64,", base64).trim()
        val cleaned = normalizeBase64(raw)
        // The standard alphabet is tried first, then the URL-safe one on the same text. An empty
        // list is returned only if both fail.
        val bytes = runCatching { Base64.getDecoder().decode(cleaned) }
            .recoverCatching { Base64.getUrlDecoder().decode(cleaned) }
            .getOrElse {
                AppContext.logger().warn(TAG, "Base64 decode failed", it)
                return emptyList()
            }

        // peekODecoded receives the original input and decodes it again on its own; its result is
        // only logged, and null logs as "null".
        val o = AitriosDecoder.peekODecoded(base64)
        AppContext.logger().info(TAG, o.toString())

        return decodePersonsFromBytesSmart(bytes)
    }

    fun decodePersonsFromBytes(bytes: ByteArray): List<PersonDetection> {
        val results = ArrayList<PersonDetection>()
        if (bytes.isEmpty()) return results

        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        try {
            val top = PersonAnalysisTop.getRootAsPersonAnalysisTop(bb)
            val perception = top.perception(PerceptionResult()) ?: return emptyList()

            // These accessor objects are reused for every list entry, so values are copied into
            // floats and ints before the next entry is read.
            val person = Person()
            val body = PersonBody()
            val bbox = BoundingBox2d()

            val count = perception.personListLength()
            for (i in 0 until count) {
                val p = perception.personList(person, i) ?: continue

                val b = (try { p.body(body) } catch (_: Throwable) { null }) ?: continue
                // The bounding box is read into the reused bbox; a failing read skips the person
                try { b.boundingBox(bbox) } catch (_: Throwable) { continue }

                // Width and height are measured from the edges. For example, left 10, top 20,
                // right 110 and bottom 220 give x 10, y 20, w 100 and h 200.
                val x = bbox.left().toFloat()
                val y = bbox.top().toFloat()
                val w = bbox.right() - x
                val h = bbox.bottom() - y
                val score = safeFloat { b.boundingBoxScore() } ?: 0f

                val gender = extractGenderCode(p)

                results.add(
                    PersonDetection(
                        classId = 1,
                        score = score,
                        x = x, y = y, w = w, h = h,
                        gender = gender
                    )
                )
            }
            return results
        } catch (t: Throwable) {
            AppContext.logger().warn(TAG, "FlatBuffers decode (new schema) error", t)
            return emptyList()
        }
    }

    /**
     * The strategies run in order and the first non-empty result wins: the bytes as given, the
     * bytes without their first four, the gunzipped bytes, then the gunzipped bytes without four.
     * An empty list cannot be told apart from a failed parse, so the later strategies still run.
     */
    private fun decodePersonsFromBytesSmart(bytes: ByteArray): List<PersonDetection> {
        // Try as-is
        decodePersonsFromBytes(bytes).let { if (it.isNotEmpty()) return it }

        // Try skipping 4-byte length prefix, if present
        if (bytes.size >= 8) {
            val sliced = bytes.copyOfRange(4, bytes.size)
            decodePersonsFromBytes(sliced).let { if (it.isNotEmpty()) return it }
        }

        // Try GZIP (common gzip header 0x1F 0x8B)
        val looksGzipped =
            bytes.size >= 2 && (bytes[0].toInt() and 0xFF) == 0x1f && (bytes[1].toInt() and 0xFF) == 0x8b
        if (looksGzipped) {
            runCatching {
                // runCatching and use are inline, so the returns inside exit
                // decodePersonsFromBytesSmart directly with the found list.
                java.util.zip.GZIPInputStream(ByteArrayInputStream(bytes)).use { gis ->
                    val out = gis.readBytes()
                    decodePersonsFromBytes(out).let { if (it.isNotEmpty()) return it }
                    if (out.size >= 8) {
                        val sliced2 = out.copyOfRange(4, out.size)
                        decodePersonsFromBytes(sliced2).let { if (it.isNotEmpty()) return it }
                    }
                }
            }.onFailure { AppContext.logger().warn(TAG, "GZIP decompress failed", it) }
        }

        AppContext.logger().debug(TAG, "All FlatBuffers decode strategies returned 0 persons")
        return emptyList()
    }

    private inline fun safeFloat(block: () -> Float): Float? = try { block() } catch (_: Throwable) { null }

    private fun normalizeBase64(input: String): String {
        var s = input.replace("\n", "").replace("\r", "").replace(" ", "")
        // Pads the text to a multiple of four. A 10-character string has remainder 2 and gets
        // "==", making 12; a length already divisible by four is left unchanged.
        val mod = s.length % 4
        if (mod != 0) s += "=".repeat(4 - mod)
        return s
    }

    fun peekODecoded(base64: String): Any? {
        if (base64.isBlank()) return null

        // აღებული უნდა იყოს ფულ-ფრეიმთ base64,..._payload
        val raw = base64.substringAfter("base64,", base64).trim()

        // ნორმალიზაცია (padding/spaces)
        val cleaned = normalizeBase64(raw)

        // ბაიტი-ნაკადის ამოღება (gzip-ის შემთხვევაში გავშალოთ)
        val bytes = runCatching { Base64.getDecoder().decode(cleaned) }
            .recoverCatching { Base64.getUrlDecoder().decode(cleaned) }
            .getOrElse { return null }

        val isGz = bytes.size >= 2 && (bytes[0].toInt() and 0xFF) == 0x1F && (bytes[1].toInt() and 0xFF) == 0x8B
        val maybeJsonBytes = if (isGz) {
            runCatching {
                GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
            }.getOrElse { bytes } // თუ gunzip ვერ შლის, გამოვიყენოთ თავდაპირველი
        } else bytes

        // თუ JSON ტექსტია — პარსე JSON-ად
        val text = runCatching { String(maybeJsonBytes, Charsets.UTF_8) }.getOrNull()?.trim()
        // Text starting with '{' comes back as a JSONObject, and text starting with '[' is wrapped
        // under "_root_array". Any other text, or JSON that fails to parse, falls through to the
        // binary path.
        if (!text.isNullOrEmpty()) {
            try {
                when (text.first()) {
                    '{' -> return JSONObject(text)
                    '[' -> return JSONObject().put("_root_array", JSONArray(text))
                }
            } catch (_: Throwable) {
                // fallthrough: შეიძლება ბინარული იყოს, ვცადოთ ამოცნობა ქვემოთ
            }
        }

        // ბინარულია — დავაფიქსიროთ ნაცვლად JSON-ის, ვცადოთ ამოვიღოთ 'persons'
        val persons = decodePersonsFromBytesSmart(bytes)
        // The binary path passes the original, still-compressed bytes, since
        // decodePersonsFromBytesSmart does its own gunzip. Only the gender fields go into the
        // summary.
        if (persons.isNotEmpty()) {
            val arr = JSONArray()
            persons.forEach {
                val o = JSONObject()
                o.put("gender", it.gender)
                o.put("genderString", it.genderString)
                arr.put(o)
            }
            return JSONObject().put("_schema", "flatbuffers").put("persons", arr)
        }

        // Reached when the payload is neither JSON nor decodes to at least one person.
        return null
    }
}
