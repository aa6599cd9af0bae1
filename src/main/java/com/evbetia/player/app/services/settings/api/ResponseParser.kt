package com.evbetia.player.app.services.settings.api

/**
 * Resolves a dot-separated path (e.g. "items.0.name") against nested maps and lists.
 */
class ResponseParser(key: String) {

    private val path = key.split(".")

    /**
     * For example, "items.0.name" on {"items":[{"name":"a"}]} gives "a". A missing key, an index
     * out of range, or a type mismatch gives null.
     */
    fun getValue(jsonObject: Any?): Any? {
        var result: Any? = jsonObject ?: return null

        path.forEach { key ->
            if (result == null) return null

            result = getValueFor(key, result!!)
        }

        return result
    }

    // Numeric path segments index into lists, all others look up map keys.
    @Suppress("UNCHECKED_CAST")
    private fun getValueFor(key: String, jsonObject: Any): Any? {
        // A numeric segment never looks up a map, even one with that key.
        val key = key.toIntOrNull() ?: return (jsonObject as? Map<String, Any?>)?.get(key)

        return (jsonObject as? List<*>)?.getOrNull(key)
    }
}
