/*
 * Error carrying the gateway's status code along with its message.
 */
package dev.bratevia.agent.gateway

class GatewayException(
    val statusCode: Int,
    message: String,
) : RuntimeException(message)
