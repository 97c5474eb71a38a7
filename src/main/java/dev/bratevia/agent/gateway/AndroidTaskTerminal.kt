package dev.bratevia.agent.gateway

import org.json.JSONObject

/**
 * How a task ended; toJson is the receipt that TaskJournal stores and fromJson reads it back.
 */
sealed class AndroidTaskTerminal {
    data class Succeeded(val result: JSONObject) : AndroidTaskTerminal()
    data class Failed(val code: String, val message: String) : AndroidTaskTerminal()

    fun toJson(): JSONObject = when (this) {
        is Succeeded -> JSONObject().put("status", statusName(this)).put("result", result)
        is Failed -> JSONObject().put("status", statusName(this)).put("code", code).put("message", message)
    }

    companion object {
        fun fromJson(encoded: String): AndroidTaskTerminal {
            val json = JSONObject(encoded)
            return when (val status = json.getString("status")) {
                "succeeded" -> Succeeded(json.getJSONObject("result"))
                "failed" -> Failed(json.getString("code"), json.getString("message"))
                else -> throw IllegalArgumentException("unknown terminal status: $status")
            }
        }
    }
}

fun statusName(terminal: AndroidTaskTerminal): String = when (terminal) {
    is AndroidTaskTerminal.Succeeded -> "succeeded"
    is AndroidTaskTerminal.Failed -> "failed"
}
