/*
 * Stands in for the app's outside servers (Supabase auth + PostgREST, the site's WordPress API, the AI gateway,
 * Bale, the Google Sheets web app): ONE small in-memory HTTPS server (JDK com.sun.net.httpserver) on 127.0.0.1:443.
 *
 * How the app reaches it: the code's own https URLs stay as written. The JVM maps their host names to 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/hosts and trusts the server's self-signed certificate with
 * -Djavax.net.ssl.trustStore=target/stand-in/truststore.p12 (made by stubs/stand-in-cert.sh with keytool; SANs = every
 * name in stubs/hosts). The surefire argLine in pom.xml sets both; tests start the server with StandInServerRule.
 *
 * HOW TO ADD ENDPOINTS (other issues): write your own file in this package with an `object X : StandIn`, whose
 * register() calls `server.route("POST", "/your/path/prefix") { call -> ... }` (optionally `hosts = setOf(...)`),
 * and whose reset() clears its in-memory state; then add ONE line `X,` to MODULES below. A new host name goes into
 * stubs/hosts (one line). Helpers: Call (request + respond), SupabaseStandIn.userOf(call) (the signed-in user of
 * a Bearer JWT) and SupabaseStandIn.table(name, ownerColumn, clientWritable) (a PostgREST table).
 */
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** One stand-in module: registers its routes, clears its state. */
interface StandIn {
    fun register(server: StandInServer)
    fun reset() {}
}

object StandInServer {
    /** Registered modules, one line each. */
    private val MODULES: List<StandIn> = listOf(
        SupabaseStandIn,
        GoogleSheetsStandIn,
        AiGatewayStandIn,
        WordpressBillingStandIn,
        BaleStandIn,
    )

    private class Route(val method: String, val prefix: String, val hosts: Set<String>?, val handler: (Call) -> Unit)

    private val routes = mutableListOf<Route>()
    private var server: HttpsServer? = null

    /** [method] "*" matches any; [prefix] matches the path and anything under it; [hosts] null matches any host. */
    fun route(method: String, prefix: String, hosts: Set<String>? = null, handler: (Call) -> Unit) {
        synchronized(routes) { routes += Route(method, prefix.trimEnd('/'), hosts, handler) }
    }

    /** Starts on 127.0.0.1:[port] (waits up to [bindWaitMs] while another process holds the port); clears all state. */
    @Synchronized
    fun start(port: Int = 443, bindWaitMs: Long = 180_000) {
        reset()
        if (server != null) return
        synchronized(routes) { if (routes.isEmpty()) MODULES.forEach { it.register(this) } }
        val deadline = System.currentTimeMillis() + bindWaitMs
        var https: HttpsServer? = null
        while (https == null) {
            try {
                https = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 50)
            } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200)
            }
        }
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        https.createContext("/") { ex -> dispatch(ex) }
        https.start()
        server = https
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** "METHOD host/path" of each request since the last start or reset (for tests). */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun reset() { requests.clear(); MODULES.forEach { it.reset() } }

    private fun sslContext(): SSLContext {
        val path = System.getProperty("standin.keystore") ?: "target/stand-in/server.p12"
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pass) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
    }

    private fun dispatch(ex: HttpExchange) {
        val call = Call(ex)
        requests += "${call.method} ${call.host}${call.path}"
        try {
            val route = synchronized(routes) {
                routes.filter {
                    (it.method == "*" || it.method == call.method) &&
                        (it.hosts == null || call.host in it.hosts) &&
                        (call.path == it.prefix || call.path.startsWith(it.prefix + "/"))
                }.maxByOrNull { it.prefix.length }
            }
            if (route == null) call.error(404, "not_found", "No stand-in route for ${call.method} ${call.path}")
            else route.handler(call)
        } catch (e: Exception) {
            runCatching { call.error(500, "stand_in_error", e.toString()) }
        } finally {
            ex.close()
        }
    }
}

/** One request: its parts, and respond() to answer it. */
class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.path
    val host: String = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun bearer(): String? = header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
    fun json(): JsonElement? = body.takeIf { it.isNotBlank() }?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
    fun jsonObject(): JsonObject = json() as? JsonObject ?: JsonObject(emptyMap())
    /** A form-urlencoded body as a map. */
    fun form(): Map<String, String> = parseForm(body)

    fun respond(status: Int, body: String = "", contentType: String = "application/json") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        if (bytes.isNotEmpty()) exchange.responseHeaders.set("Content-Type", "$contentType; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    fun respond(status: Int, json: JsonElement) = respond(status, json.toString())

    /** Supabase-style error body: code, error_code, msg (and error/message for plain JSON readers). */
    fun error(status: Int, code: String, message: String) = respond(
        status,
        JsonObject(mapOf(
            "code" to kotlinx.serialization.json.JsonPrimitive(status),
            "error_code" to kotlinx.serialization.json.JsonPrimitive(code),
            "msg" to kotlinx.serialization.json.JsonPrimitive(message),
            "error" to kotlinx.serialization.json.JsonPrimitive(code),
            "message" to kotlinx.serialization.json.JsonPrimitive(message),
        ))
    )

    private companion object {
        fun parseForm(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
    }
}
