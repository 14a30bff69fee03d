/*
 * Pretty-prints JSON with four-space indents for logs; text that is a bare value or fails to parse
 * is returned as given.
 */
package com.talvilia.dataanalysis.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

object JSONUtils {
    /**
     * Indents JSON for the log; any other text comes back unchanged.
     */
    fun formatJson(text: String): String = try {
        // nextValue reads only the first value, so text after a complete object is left out of the
        // result.
        when (val value = JSONTokener(text).nextValue()) {
            is JSONObject -> value.toString(4)
            is JSONArray -> value.toString(4)
            else -> text
        }
    } catch (e: JSONException) {
        text
    }
}
