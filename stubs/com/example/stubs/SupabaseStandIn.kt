/*
 * Stands in for Supabase (host supabase.example): GoTrue auth under /auth/v1 (signup that returns a session at once,
 * or, with [confirmEmails], the new user alone as a project that asks for email confirmation does; token grants password
 * and refresh_token, GET/PUT /user, logout) issuing HS256 three-part JWTs (sub = user id, exp),
 * and PostgREST under /rest/v1 for the declared tables (select with col=eq. filters, order, limit; insert; upsert with
 * Prefer: resolution=merge-duplicates; patch; delete). Each row belongs to the user named in its owner column, and a
 * request sees and writes only the rows of its JWT's user. Users, tokens and rows are kept in memory.
 */
package com.example.stubs

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object SupabaseStandIn : StandIn {
    const val HOST = "supabase.example"
    private const val TOKEN_SECONDS = 3600L

    class User(val id: String, val email: String, var passwordHash: String, val createdAt: String) {
        val metadata = LinkedHashMap<String, JsonElement>()
    }

    private class Table(val ownerColumn: String, val clientWritable: Boolean) {
        val rows = mutableListOf<MutableMap<String, JsonElement>>()
    }

    /**
     * Tokens are signed with a fresh random key at each process start, so a token from an earlier
     * run never verifies, unlike a project's fixed JWT secret.
     */
    private val secret = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
    private val users = ConcurrentHashMap<String, User>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val revokedSessions = ConcurrentHashMap.newKeySet<String>()
    private val tables = ConcurrentHashMap<String, Table>()

    /** Sign-ups answer with the user and no session, as when the project confirms emails first; [reset] clears it. */
    @Volatile
    var confirmEmails = false

    init {
        table("profiles", ownerColumn = "id")
    }

    /**
     * Declares a PostgREST table. [ownerColumn] holds the owning user's id; with [clientWritable] false, clients
     * may only read it (rows are then put in by the stand-in's own code or a test through [insertRow]).
     */
    fun table(name: String, ownerColumn: String = "user_id", clientWritable: Boolean = true) {
        tables.putIfAbsent(name, Table(ownerColumn, clientWritable))
    }

    /** Puts a row into a table directly (server side; tests and other stand-ins). */
    fun insertRow(table: String, row: JsonObject) {
        val t = tables.getValue(table)
        synchronized(t) { t.rows += row.toMutableMap() }
    }

    fun rows(table: String): List<JsonObject> = tables.getValue(table).let { t -> synchronized(t) { t.rows.map { JsonObject(it) } } }

    fun findUserByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), true) }

    /** The user whose valid (signed, unexpired, not logged out) access token is the request's Bearer. */
    fun userOf(call: Call): User? {
        val claims = verifyJwt(call.bearer() ?: call.query["token"] ?: return null) ?: return null
        // The access token of a logged-out session is refused here for PostgREST calls too,
        // whereas PostgREST itself checks only signature and expiry, so such a token keeps working
        // there until it expires.
        if (claims["session_id"]?.jsonPrimitive?.contentOrNull in revokedSessions) return null
        return users[claims["sub"]?.jsonPrimitive?.contentOrNull ?: return null]
    }

    override fun reset() {
        users.clear(); refreshTokens.clear(); revokedSessions.clear(); confirmEmails = false
        tables.values.forEach { synchronized(it) { it.rows.clear() } }
    }

    override fun register(server: StandInServer) {
        val h = setOf(HOST)
        server.route("POST", "/auth/v1/signup", h, ::signup)
        server.route("POST", "/auth/v1/token", h, ::token)
        server.route("*", "/auth/v1/user", h, ::user)
        server.route("POST", "/auth/v1/logout", h, ::logout)
        server.route("*", "/rest/v1", h, ::rest)
    }

    // ---- auth ----

    private fun signup(call: Call) {
        val body = call.jsonObject()
        val email = body.str("email")?.trim()?.lowercase()
        val password = body.str("password")
        if (email.isNullOrBlank() || !email.contains('@')) return call.error(400, "validation_failed", "Unable to validate email address: invalid format")
        if (password.isNullOrEmpty() || password.length < 6) return call.error(422, "weak_password", "Password should be at least 6 characters.")
        val user = synchronized(users) {
            if (findUserByEmail(email) != null) return call.error(422, "user_already_exists", "User already registered")
            User(UUID.randomUUID().toString(), email, hash(password), Instant.now().toString()).also { users[it.id] = it }
        }
        (body["data"] as? JsonObject)?.let { mergeMetadata(user, it) }
        call.respond(200, if (confirmEmails) userJson(user) else session(user))
    }

    private fun token(call: Call) {
        val body = call.jsonObject()
        when (call.query["grant_type"]) {
            "password" -> {
                // Password login here succeeds even for users who signed up while confirmEmails
                // was on, whereas GoTrue refuses an unconfirmed email with email_not_confirmed.
                val user = findUserByEmail(body.str("email") ?: "")
                if (user == null || user.passwordHash != hash(body.str("password") ?: "")) {
                    return call.error(400, "invalid_credentials", "Invalid login credentials")
                }
                call.respond(200, session(user))
            }
            "refresh_token" -> {
                val userId = refreshTokens.remove(body.str("refresh_token") ?: "")
                val user = userId?.let { users[it] }
                    ?: return call.error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                call.respond(200, session(user))
            }
            else -> call.error(400, "unsupported_grant_type", "Unsupported grant type")
        }
    }

    private fun user(call: Call) {
        val user = userOf(call) ?: return call.error(401, "bad_jwt", "invalid JWT: unable to parse or verify signature")
        when (call.method) {
            "GET" -> call.respond(200, userJson(user))
            "PUT" -> {
                val body = call.jsonObject()
                body.str("password")?.let { pw ->
                    if (hash(pw) == user.passwordHash) return call.error(422, "same_password", "New password should be different from the old password.")
                    if (pw.length < 6) return call.error(422, "weak_password", "Password should be at least 6 characters.")
                    user.passwordHash = hash(pw)
                }
                (body["data"] as? JsonObject)?.let { mergeMetadata(user, it) }
                call.respond(200, userJson(user))
            }
            else -> call.error(405, "method_not_allowed", "Method not allowed")
        }
    }

    private fun logout(call: Call) {
        // Only the calling token's session is revoked, whereas GoTrue's logout defaults to the
        // global scope and ends all of the user's sessions.
        val claims = verifyJwt(call.bearer() ?: "") ?: return call.error(401, "bad_jwt", "invalid JWT")
        val sessionId = claims["session_id"]?.jsonPrimitive?.contentOrNull
        if (sessionId != null) {
            revokedSessions += sessionId
            refreshTokens.entries.removeIf { it.key.startsWith("$sessionId.") }
        }
        call.respond(204)
    }

    /** JSON null deletes a key; other values replace. */
    private fun mergeMetadata(user: User, data: JsonObject) = synchronized(user) {
        data.forEach { (k, v) -> if (v is JsonNull) user.metadata.remove(k) else user.metadata[k] = v }
    }

    private fun session(user: User): JsonObject {
        val now = Instant.now().epochSecond
        val sessionId = UUID.randomUUID().toString()
        val refresh = "$sessionId.${UUID.randomUUID()}"
        refreshTokens[refresh] = user.id
        val access = signJwt(buildJsonObject {
            put("sub", user.id); put("email", user.email); put("aud", "authenticated"); put("role", "authenticated")
            put("session_id", sessionId); put("iat", now); put("exp", now + TOKEN_SECONDS)
        })
        return buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", TOKEN_SECONDS)
            put("expires_at", now + TOKEN_SECONDS); put("refresh_token", refresh); put("user", userJson(user))
        }
    }

    private fun userJson(user: User): JsonObject = buildJsonObject {
        put("id", user.id); put("aud", "authenticated"); put("role", "authenticated"); put("email", user.email)
        // email_confirmed_at is always filled in, also for users who signed up with confirmEmails
        // on, whom GoTrue reports with it null.
        put("email_confirmed_at", user.createdAt); put("created_at", user.createdAt); put("updated_at", Instant.now().toString())
        put("app_metadata", buildJsonObject { put("provider", "email"); put("providers", JsonArray(listOf(JsonPrimitive("email")))) })
        put("user_metadata", synchronized(user) { JsonObject(LinkedHashMap(user.metadata)) })
    }

    private fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private val b64 = Base64.getUrlEncoder().withoutPadding()

    private fun hmac(data: String): String =
        b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray()))

    private fun signJwt(claims: JsonObject): String {
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64.encodeToString(claims.toString().toByteArray())
        return "$head.$body.${hmac("$head.$body")}"
    }

    private fun verifyJwt(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(hmac("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull() ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
        return claims.takeIf { exp > Instant.now().epochSecond }
    }

    // ---- PostgREST ----

    private fun rest(call: Call) {
        val name = call.path.removePrefix("/rest/v1/").substringBefore('/')
        val table = tables[name] ?: return call.error(404, "42P01", "relation \"public.$name\" does not exist")
        // Without a user JWT (anon key) reads find no rows and writes are refused, as row-level security does.
        val user = userOf(call) ?: return if (call.method == "GET") call.respond(200, "[]") else call.error(401, "42501", "permission denied for table $name")
        val filters = call.query.filterKeys { it !in setOf("select", "order", "limit", "offset", "columns", "on_conflict") }
            .mapValues { it.value.removePrefix("eq.") }
        fun own(row: Map<String, JsonElement>) = row[table.ownerColumn]?.jsonPrimitive?.contentOrNull == user.id
        fun matches(row: Map<String, JsonElement>) = own(row) && filters.all { (k, v) -> row[k]?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() } == v }
        val prefer = call.header("Prefer").orEmpty()
        if (call.method != "GET" && !table.clientWritable) return call.error(403, "42501", "permission denied for table $name")
        synchronized(table) {
            when (call.method) {
                "GET" -> {
                    var out = table.rows.filter(::matches)
                    call.query["order"]?.let { o ->
                        val col = o.substringBefore('.')
                        // Rows sort by the column's text, so "10" comes before "9" and missing
                        // values come first when ascending, unlike PostgreSQL, which orders by the
                        // column's type and puts nulls last.
                        out = out.sortedBy { it[col]?.jsonPrimitive?.contentOrNull ?: "" }
                        if (o.contains(".desc")) out = out.reversed()
                    }
                    call.query["limit"]?.toIntOrNull()?.let { out = out.take(it) }
                    call.respond(200, JsonArray(out.map { JsonObject(it) }))
                }
                "POST" -> {
                    val incoming = when (val j = call.json()) {
                        is JsonArray -> j.map { it.jsonObject }
                        is JsonObject -> listOf(j)
                        else -> return call.error(400, "PGRST102", "Empty or invalid json")
                    }
                    if (incoming.any { !own(it) }) return call.error(403, "42501", "new row violates row-level security policy for table \"$name\"")
                    val merge = prefer.contains("merge-duplicates")
                    val keyCol = call.query["on_conflict"] ?: "id"
                    val written = incoming.map { row ->
                        val existing = row[keyCol]?.let { key -> table.rows.firstOrNull { it[keyCol] == key } }
                        when {
                            // Rows are stored as sent, with no column defaults such as a generated
                            // id or created_at filled in as a database table would.
                            existing == null -> row.toMutableMap().also { table.rows += it }
                            merge -> existing.apply { putAll(row) }
                            else -> return call.error(409, "23505", "duplicate key value violates unique constraint \"${name}_pkey\"")
                        }
                    }
                    if (prefer.contains("return=representation")) call.respond(201, JsonArray(written.map { JsonObject(it) })) else call.respond(201)
                }
                "PATCH" -> {
                    val patch = call.jsonObject()
                    if (patch.containsKey(table.ownerColumn) && !own(patch)) return call.error(403, "42501", "new row violates row-level security policy for table \"$name\"")
                    val hit = table.rows.filter(::matches).onEach { it.putAll(patch) }
                    if (prefer.contains("return=representation")) call.respond(200, JsonArray(hit.map { JsonObject(it) })) else call.respond(204)
                }
                "DELETE" -> {
                    table.rows.removeAll(::matches)
                    call.respond(204)
                }
                else -> call.error(405, "PGRST000", "Method not allowed")
            }
        }
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
