package dev.bratevia.agent.gateway

import org.json.JSONObject

data class AndroidTaskOffer(
    val taskId: String,
    val idempotencyKey: String,
    val capability: String,
    val arguments: JSONObject,
)
