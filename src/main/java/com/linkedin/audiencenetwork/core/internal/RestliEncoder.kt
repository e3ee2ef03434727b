/*
 * Turns a JSON element into Rest.li query syntax by recursion: the element overload sends arrays
 * to the list overload, objects to the map overload and primitives to the string overload, and
 * lists and maps call back into it for each child. If anything throws, or no branch matches,
 * getEncodedValue returns the quoted empty string.
 */
package com.linkedin.audiencenetwork.core.internal

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Encodes URL-encoded Rest.li query parameters.
 */
internal object RestliEncoder {
    private const val restliUrlListDeclaration = "List"
    private const val restliUrlKeyValueSeparator = ":"
    private const val restliUrlParamSeparator = ","
    private const val restliUrlObjectStart = "("
    private const val restliUrlObjectEnd = ")"
    private const val restliUrlEmptyString = "''"

    /**
     * Encodes a JSON encoded value as a Rest.li query parameter
     *
     * @param value JsonElement the JSON element to encode
     *
     * @return String The encoded value, or the Rest.li empty string if encoding failed.
     */
    fun getEncodedValue(value: JsonElement): String {
        return try {
            encode(parameter = value)
        } catch (exception: Exception) {
            null
        } ?: restliUrlEmptyString
    }

    private fun encode(stringToEncode: String): String {
        // Empty text becomes '' so an empty value still shows between separators; other text is
        // UTF-8 URL-encoded, so a comma in the content becomes %2C and can't be read as a
        // separator.
        return if (stringToEncode.isEmpty()) restliUrlEmptyString else URLEncoder.encode(stringToEncode, "UTF-8")
    }

    private fun encode(parameter: JsonElement): String? {
        return when (parameter) {
            is JsonArray -> encode(parameter.toList())
            is JsonPrimitive -> encode(parameter.content)
            is JsonObject -> encode(parameter.toMap())
            else -> null
        }
    }

    private fun encode(map: Map<String, JsonElement>): String {
        val encodedElements = map.map { entry ->
            listOf(encode(entry.key), encode(entry.value)).joinToString(restliUrlKeyValueSeparator)
        }

        // For example, {"a":["x y"]} becomes (a:List(x+y)).
        return restliUrlObjectStart + encodedElements.joinToString(restliUrlParamSeparator) + restliUrlObjectEnd
    }

    private fun encode(list: List<JsonElement>): String {
        val encodedElements = list.map { encode(it) }
        return restliUrlListDeclaration + restliUrlObjectStart + encodedElements.joinToString(restliUrlParamSeparator) + restliUrlObjectEnd
    }
}
