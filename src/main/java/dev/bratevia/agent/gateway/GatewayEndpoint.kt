/*
 * Checks a gateway URL and keeps it trimmed, without trailing slashes, as the base URL. Plain HTTP
 * passes only when isLoopbackHost accepts the host.
 */
package dev.bratevia.agent.gateway

import java.net.URI

data class GatewayEndpoint private constructor(val baseUrl: String) {
    companion object {
        fun parse(raw: String): GatewayEndpoint {
            // With trailing slashes removed first, a URL ending in "/" is stored without it and
            // reaches the path check with an empty path.
            val normalized = raw.trim().trimEnd('/')
            val uri = URI(normalized)
            val loopbackHttp = uri.scheme == "http" && isLoopbackHost(uri.host)
            require(uri.scheme == "https" || loopbackHttp) { "gateway must use HTTPS; HTTP is allowed only on loopback" }
            // URI leaves host null when the authority is missing or cannot be parsed, so such URLs
            // are refused here.
            require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null) {
                "gateway URL must not contain credentials, query, or fragment"
            }
            require(uri.path.isNullOrEmpty() || uri.path == "/") { "gateway URL must not contain a path" }
            return GatewayEndpoint(normalized)
        }
    }
}

/**
 * localhost, 127.0.0.0/8 and ::1; names are not resolved.
 */
fun isLoopbackHost(host: String?): Boolean {
    val name = host?.removePrefix("[")?.removeSuffix("]")?.lowercase() ?: return false
    val octets = name.split('.')
    return name == "localhost" || name == "::1" || name == "0:0:0:0:0:0:0:1" ||
        (octets.size == 4 && octets[0] == "127" && octets.all { (it.toIntOrNull() ?: -1) in 0..255 })
}
