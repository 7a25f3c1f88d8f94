// Stand-in for the backend API, which can't be had here: an in-process HTTP server (JDK HttpServer + Gson) answering the ApiService routes under /api/v1/ from in-memory state loaded from stubs/seed.json.
package gov.ixlelin.alwarsampada.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Each instance reads its own copy of the seed file. Seed stage rows may leave out code, name,
 * completion_percent, dates, remark and documents; they are filled in at load (code and name from
 * the master stage with the same sequence, completion_percent from the status).
 * Requests are handled one at a time under a lock on the state.
 */
class StubApiServer(seedFile: File = File("stubs/seed.json")) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val state: JsonObject = gson.fromJson(seedFile.readText(), JsonObject::class.java)
    private val tokens = HashMap<String, JsonObject>()
    private val random = SecureRandom()
    private var nextDocId = 1L
    private var server: HttpServer? = null

    init {
        for (stage in projects().flatMap { objects(it, "stages") }) {
            val master = masterStage(long(stage, "sequence"))
            for (key in listOf("code", "name")) if (!stage.has(key)) stage.add(key, master?.get(key))
            if (!stage.has("completion_percent")) stage.addProperty("completion_percent", stagePercent(str(stage, "status")))
            for (key in STAGE_NULLABLE) if (!stage.has(key)) stage.add(key, JsonNull.INSTANCE)
            if (stage.get("documents") !is JsonArray) stage.add("documents", JsonArray())
            for (doc in objects(stage, "documents")) nextDocId = maxOf(nextDocId, (long(doc, "id") ?: 0L) + 1)
        }
    }

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "StubApiServer is not started" }.address.port}/api/v1/"

    /** Binds 127.0.0.1 only; port 0 picks a free port. */
    fun start(port: Int = 0): StubApiServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val (code, json) = try {
            val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val auth = ex.requestHeaders.getFirst("Authorization")
            synchronized(state) {
                val (c, body) = route(ex.requestMethod, ex.requestURI.path, text, auth)
                c to gson.toJson(body)
            }
        } catch (e: Exception) {
            400 to gson.toJson(fail("Malformed request: ${e.message}"))
        }
        val bytes = json.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, fullPath: String, text: String, auth: String?): Pair<Int, Any> {
        val path = fullPath.removePrefix("/api/v1/").trimEnd('/')
        val progressId = PROGRESS_PATH.matchEntire(path)?.groupValues?.get(1)?.toLong()
        val isPost = method == "POST"
        when {
            isPost && path == "auth/login" -> return login(parse(text))
            isPost && path == "auth/forgot-password" -> return forgotPassword(parse(text))
            !(method == "GET" && path == "mobile/bootstrap") &&
                !(isPost && (path == "mobile/sync/push" || progressId != null)) -> return 404 to fail("Not found")
        }
        val user = auth?.removePrefix("Bearer ")?.trim()?.let { tokens[it] } ?: return 401 to fail("Unauthenticated")
        return when {
            path == "mobile/bootstrap" -> 200 to bootstrap(user)
            path == "mobile/sync/push" -> 200 to push(parse(text))
            else -> progress(progressId!!, parse(text))
        }
    }

    private fun login(body: JsonObject): Pair<Int, Any> {
        val user = findUser(str(body, "email"))?.takeIf { str(it, "password") == str(body, "password") }
            ?: return 401 to fail("Invalid email or password")
        val token = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user
        return 200 to mapOf("success" to true, "message" to "Login successful", "token" to token, "token_type" to "Bearer",
            "user" to userView(user, "role_slug", "is_department_user", "is_admin"))
    }

    private fun forgotPassword(body: JsonObject): Pair<Int, Any> {
        val user = findUser(str(body, "email")) ?: return 404 to fail("No account is registered with that email address")
        val code = "%06d".format(random.nextInt(1_000_000))
        user.addProperty("reset_code", code)
        return 200 to mapOf("success" to true, "message" to "A password reset code has been generated", "reset_code" to code)
    }

    private fun bootstrap(user: JsonObject) = mapOf(
        "success" to true, "server_time" to now(), "user_profile" to userView(user, "permissions"),
        "geofence" to state.get("geofence"), "master_data" to state.get("master_data"),
        "projects" to projects().filter { inScope(user, it) })

    private fun progress(projectId: Long, body: JsonObject): Pair<Int, Any> {
        val rejection = applyStageUpdate(projectId, body)
        if (rejection != null) {
            val reply = fail(rejection.message)
            return rejection.code to if (rejection.code == 422) reply + ("errors" to mapOf(rejection.field to listOf(rejection.message))) else reply
        }
        val project = projects().first { long(it, "id") == projectId }
        return 200 to mapOf("success" to true, "message" to "Stage progress updated", "data" to mapOf(
            "project_id" to projectId, "stage_sequence" to long(body, "stage_sequence"),
            "status" to str(body, "status"), "completion_percent" to project.get("completion_percent")))
    }

    private fun push(body: JsonObject): Map<String, Any?> {
        val synced = mutableListOf<Map<String, Any?>>()
        val errors = mutableListOf<Map<String, Any?>>()
        for (item in list(body, "stage_updates")) {
            val update = item as? JsonObject ?: JsonObject()
            val projectId = long(update, "project_id")
            val sequence = long(update, "stage_sequence")
            val rejection = applyStageUpdate(projectId, update)
            if (rejection == null) synced += mapOf("project_id" to projectId, "stage_sequence" to sequence, "status" to str(update, "status"))
            else errors += mapOf("project_id" to projectId, "stage_sequence" to sequence, "message" to rejection.message)
        }
        return mapOf("success" to true, "synced_projects" to emptyList<Any>(), "synced_stages" to synced,
            "errors" to errors, "server_time" to now())
    }

    private class Rejection(val code: Int, val field: String, val message: String)

    /** Shared by the progress route and push sync. Returns null when applied, else why not. */
    private fun applyStageUpdate(projectId: Long?, update: JsonObject): Rejection? {
        val project = projects().firstOrNull { projectId != null && long(it, "id") == projectId }
            ?: return Rejection(404, "project_id", "Project $projectId not found")
        val status = str(update, "status")
        if (status != "in_progress" && status != "completed") {
            return Rejection(422, "status", "The status must be in_progress or completed.")
        }
        val seq = long(update, "stage_sequence") ?: return Rejection(422, "stage_sequence", "The stage sequence is required.")
        val stage = objects(project, "stages").firstOrNull { long(it, "sequence") == seq }
            ?: return Rejection(422, "stage_sequence", "Project $projectId has no stage with sequence $seq.")
        if (str(stage, "status") == "completed") return Rejection(422, "stage_sequence", "Stage $seq is already completed.")

        val done = status == "completed"
        val today = LocalDate.now(ZoneOffset.UTC).toString()
        val now = now()
        val lat = dbl(update, "latitude")
        val lng = dbl(update, "longitude")
        stage.addProperty("status", status)
        stage.addProperty("completion_percent", stagePercent(status))
        if (str(stage, "actual_start_date") == null) stage.addProperty("actual_start_date", today)
        stage.addProperty("actual_end_date", if (done) today else null)
        stage.addProperty("latest_remark", str(update, "remarks"))
        val docs = stage.get("documents") as? JsonArray ?: JsonArray().also { stage.add("documents", it) }
        repeat(list(update, "photos").size) {
            val id = nextDocId++
            docs.add(JsonObject().apply {
                addProperty("id", id)
                addProperty("type", "photo")
                addProperty("original_name", "photo_$id.jpg")
                addProperty("file_path", "stage_documents/$projectId/photo_$id.jpg")
                add("url", JsonNull.INSTANCE)
                addProperty("is_geo_tagged", lat != null && lng != null)
                addProperty("latitude", lat)
                addProperty("longitude", lng)
                addProperty("captured_on", now)
            })
        }

        val overall = when {
            seq >= 10 && done -> "completed"
            seq >= 6 -> "in_progress"
            seq >= 2 -> "sanctioned"
            else -> "pre_sanctioned"
        }
        val reference = masterStage(seq) ?: stage
        project.addProperty("completion_percent", minOf(100L, seq * 10))
        project.addProperty("overall_status", overall)
        project.addProperty("status_label", overall.replace('_', ' ').replaceFirstChar { it.uppercase() })
        project.add("current_stage_code", reference.get("code"))
        project.add("current_stage_name", reference.get("name"))
        project.addProperty("updated_at", now)
        return null
    }

    /** The app's jurisdiction rule: a level is skipped when either side is null. */
    private fun inScope(user: JsonObject, project: JsonObject): Boolean {
        if (!bool(user, "is_department_user")) return true
        fun sameOrUnset(key: String): Boolean {
            val mine = long(user, key)
            val theirs = long(project, key)
            return mine == null || theirs == null || mine == theirs
        }
        val blocks = list(user, "assigned_block_ids").mapNotNull { num(it) }
        val block = long(project, "block_id")
        return sameOrUnset("department_id") && sameOrUnset("vidhan_sabha_id") &&
            (blocks.isEmpty() || block == null || block in blocks)
    }

    private fun userView(user: JsonObject, vararg extra: String): JsonObject {
        val out = JsonObject()
        for (key in USER_KEYS + extra) out.add(key, user.get(key) ?: JsonNull.INSTANCE)
        val ids = list(user, "assigned_block_ids").mapNotNull { num(it) }
        out.add("assigned_blocks", JsonArray().apply {
            master("blocks").filter { long(it, "id") in ids }.forEach { add(it.deepCopy()) }
        })
        return out
    }

    private fun findUser(email: String?): JsonObject? =
        email?.trim()?.let { e -> objects(state, "users").firstOrNull { str(it, "email").equals(e, ignoreCase = true) } }

    private fun projects() = objects(state, "projects")
    private fun master(name: String) = objects(state.getAsJsonObject("master_data"), name)
    private fun masterStage(seq: Long?) = master("stages").firstOrNull { seq != null && long(it, "sequence") == seq }
    private fun stagePercent(status: String?) = when (status) { "completed" -> 100; "in_progress" -> 50; else -> 0 }
    private fun fail(message: String): Map<String, Any> = mapOf("success" to false, "message" to message)
    private fun now(): String = ISO.format(Instant.now())

    private fun parse(text: String): JsonObject =
        gson.fromJson(text, JsonObject::class.java) ?: throw IllegalArgumentException("empty body")

    private fun list(o: JsonObject, key: String): List<JsonElement> = (o.get(key) as? JsonArray)?.toList() ?: emptyList()
    private fun objects(o: JsonObject, key: String): List<JsonObject> = list(o, key).filterIsInstance<JsonObject>()
    private fun str(o: JsonObject, key: String): String? = (o.get(key) as? JsonPrimitive)?.asString
    private fun bool(o: JsonObject, key: String): Boolean = (o.get(key) as? JsonPrimitive)?.let { it.isBoolean && it.asBoolean } == true
    private fun dbl(o: JsonObject, key: String): Double? = (o.get(key) as? JsonPrimitive)?.let { runCatching { it.asDouble }.getOrNull() }

    /** Lenient: 12, 12.0 and "12" all read as 12. */
    private fun long(o: JsonObject, key: String): Long? = o.get(key)?.let { num(it) }
    private fun num(e: JsonElement): Long? = (e as? JsonPrimitive)?.let { p -> runCatching { p.asDouble.toLong() }.getOrNull() }

    private companion object {
        val PROGRESS_PATH = Regex("projects/(\\d+)/stages/progress")
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
        val USER_KEYS = listOf("id", "name", "email", "role", "department_id", "department_name", "department_code",
            "vidhan_sabha_id", "vidhan_sabha_name", "assigned_block_ids")
        val STAGE_NULLABLE = listOf("expected_start_date", "expected_end_date", "actual_start_date", "actual_end_date", "latest_remark")
    }
}
