/*
 * A stand-in for the Pyrus API v4 server, which can't be had here. It serves just the part of the API that
 * PyrusApiClientImpl calls, on http://localhost:PORT/v4, for the tests and the example. Its accounts, forms,
 * lists and rate limit come from a JSON data file; tasks, comments and uploaded files live in memory.
 */
package blog.greengoblet.pyrus.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.ByteString
import okio.buffer
import okio.source
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * The stand-in server
 *
 * @param dataFile The JSON file with organizations, forms, lists and the rate limit
 */
class PyrusStub(dataFile: File) {

    /** A failure, answered with [status] and `{"error": message, "error_code": code}` */
    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)

    /** An uploaded file */
    private class Upload(val name: String, val bytes: ByteString)

    /** A task made through the API; [json] holds what the caller gave it */
    private class Task(val id: Long, val author: JsonObject, val json: JsonObject) {
        val created: Instant = now()
        var modified: Instant = created
        var closed: Instant? = null
        var subscribers: List<JsonObject> = emptyList()
        val lists = mutableSetOf<String>()
        val comments = JsonArray()
    }

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val organizations = data.getAsJsonArray("organizations").map { it.asJsonObject }
    private val persons = organizations.flatMap { org -> org.getAsJsonArray("persons").map { it.asJsonObject } }
    private val forms = data.getAsJsonArray("forms").map { it.asJsonObject }
    private val listIds = listIds(data.getAsJsonArray("lists"))
    private val limit = data.getAsJsonObject("rate_limit").get("limit").asLong
    private val windowSeconds = data.getAsJsonObject("rate_limit").get("window_seconds").asLong

    private val tokens = HashMap<String, JsonObject>()
    private val uploads = HashMap<String, Upload>()
    private val tasks = HashMap<Long, Task>()
    private var lastId = 0L
    private var calls = 0L
    private var resetAt = 0L

    /** Serves `http://localhost:[port]/v4` until stopped; port 0 takes a free one */
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/v4/", ::handle)
        start()
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val (status, body) = try {
            countCall(exchange)
            200 to route(exchange)
        } catch (e: Exception) {
            val error = e as? ApiError ?: ApiError(500, "server_error", e.toString())
            error.status to JsonObject().apply {
                addProperty("error", error.message)
                addProperty("error_code", error.code)
            }
        }
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** One rate limit window for the whole server */
    private fun countCall(exchange: HttpExchange) {
        val now = Instant.now().epochSecond
        if (now >= resetAt) {
            calls = 0
            resetAt = now + windowSeconds
        }
        calls++
        exchange.responseHeaders.add("X-RateLimit-Limit", limit.toString())
        exchange.responseHeaders.add("X-RateLimit-Remaining", maxOf(0, limit - calls).toString())
        exchange.responseHeaders.add("X-RateLimit-Reset", resetAt.toString())
        if (calls > limit) throw ApiError(429, "too_many_requests", "Too many requests")
    }

    private fun route(exchange: HttpExchange): JsonElement {
        val path = exchange.requestURI.path.removePrefix("/v4").trimEnd('/')
        val id = Regex("/(\\d+)").find(path)?.groupValues?.get(1).orEmpty()
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val route = exchange.requestMethod + " " + path.replace(Regex("/\\d+"), "/{id}")
        if (route == "POST /auth") return authenticate(readJson(exchange))
        val person = authorize(exchange)
        return when (route) {
            "POST /files/upload" -> upload(exchange)
            "POST /tasks" -> createTask(person, readJson(exchange))
            "POST /tasks/{id}" -> editTask(person, task(id), readJson(exchange))
            "GET /tasks/{id}" -> wrap(task(id))
            "GET /forms/{id}" -> form(id)
            "GET /lists" -> JsonObject().apply { add("lists", data.getAsJsonArray("lists")) }
            "GET /lists/{id}/tasks" -> listTasks(list(id), query)
            "GET /inbox" -> newestFirst(tasks.values.filter { task ->
                task.closed == null && (task.author == person || person in task.subscribers)
            }, query)
            "GET /contacts" -> contacts(query["include_inactive"] == "true")
            else -> throw ApiError(404, "not_found", "No such call: $route")
        }
    }

    private fun readJson(exchange: HttpExchange): JsonObject = try {
        JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject
    } catch (e: RuntimeException) {
        throw ApiError(400, "invalid_json", "The body is not a JSON object")
    }

    private fun authenticate(body: JsonObject): JsonObject {
        val person = persons.find { it.str("email") == body.str("login") && it.str("security_key") == body.str("security_key") }
            ?: throw ApiError(401, "invalid_credentials", "Invalid credentials")
        val token = UUID.randomUUID().toString()
        tokens[token] = person
        return JsonObject().apply { addProperty("access_token", token) }
    }

    private fun authorize(exchange: HttpExchange): JsonObject {
        val header = exchange.requestHeaders.getFirst("Authorization")
            ?: throw ApiError(401, "token_not_specified", "Access token is not specified")
        return tokens[header.removePrefix("Bearer ")] ?: throw ApiError(401, "invalid_token", "Invalid access token")
    }

    private fun upload(exchange: HttpExchange): JsonObject {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw ApiError(400, "no_file_in_request", "No file in request")
        var file: Upload? = null
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (Regex("\\bname=\"file\"").containsMatchIn(disposition)) {
                    val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                    file = Upload(name, part.body.readByteString())
                }
            }
        }
        val upload = file ?: throw ApiError(400, "no_file_in_request", "No file in request")
        if (upload.bytes.size == 0) throw ApiError(400, "empty_file", "The file is empty")
        val guid = UUID.randomUUID().toString()
        uploads[guid] = upload
        return JsonObject().apply {
            addProperty("guid", guid)
            addProperty("md5_hash", upload.bytes.md5().hex())
        }
    }

    private fun createTask(author: JsonObject, body: JsonObject): JsonObject {
        val json = JsonObject()
        var subscribers = emptyList<JsonObject>()
        if (body.has("form_id")) {
            val form = form(body.str("form_id").orEmpty())
            json.add("form_id", form["id"])
            json.add("fields", fields(form, body.getAsJsonArray("fields") ?: JsonArray()))
        } else {
            if (body.str("text").isNullOrBlank()) throw ApiError(400, "text_missing", "Task text is missing")
            json.add("subject", body["subject"])
            json.add("text", body["text"])
            json.add("attachments", attachments(body.getAsJsonArray("attachments")))
            subscribers = body.getAsJsonArray("subscribers")?.map { it.asJsonObject }.orEmpty().map {
                person(it.str("id"), it.str("email"))
            }
        }
        val task = Task(++lastId, author, json)
        task.subscribers = subscribers
        tasks[task.id] = task
        return wrap(task)
    }

    /** Checks the given field values against the form, and returns them with the form's field names and types */
    private fun fields(form: JsonObject, given: JsonArray): JsonArray {
        val definitions = form.getAsJsonArray("fields").map { it.asJsonObject }
        val values = given.associate { it.asJsonObject.str("id") to it.asJsonObject["value"] }
        val fields = JsonArray()
        values.forEach { (id, value) ->
            val definition = definitions.find { it.str("id") == id }
                ?: throw ApiError(400, "invalid_field_id", "Field $id is not in form ${form.str("id")}")
            if (definition.str("type") == "file") attachments(value?.asJsonArray)
            fields.add(definition.deepCopy().apply {
                remove("required")
                add("value", value)
            })
        }
        definitions.filter { it["required"]?.asBoolean == true }.forEach { definition ->
            val value = values[definition.str("id")]
            if (value == null || value.isJsonNull || value.toString() == "\"\"" || value.toString() == "[]") {
                throw ApiError(400, "required_field_missing", "Required field ${definition.str("name")} is missing")
            }
        }
        return fields
    }

    private fun editTask(person: JsonObject, task: Task, body: JsonObject): JsonObject {
        val attachments = attachments(body.getAsJsonArray("attachments"))
        val subscribers = body.getAsJsonArray("subscribers")?.map { person(it.asString, null) }
        val added = body.getAsJsonArray("added_list_ids")?.map { list(it.asString) }.orEmpty()
        val removed = body.getAsJsonArray("removed_list_ids")?.map { list(it.asString) }.orEmpty()
        val now = now()
        task.comments.add(JsonObject().apply {
            addProperty("id", ++lastId)
            add("text", body["text"])
            addProperty("create_date", now.toString())
            add("author", public(person))
            add("attachments", attachments)
            add("spent_minutes", body["spent_minutes"])
            add("action", body["action"])
        })
        body["subject"]?.let { task.json.add("subject", it) }
        subscribers?.let { task.subscribers = it }
        when (body.str("action")) {
            "finished" -> task.closed = now
            "reopened" -> task.closed = null
        }
        task.lists += added
        task.lists -= removed
        task.modified = now
        return wrap(task)
    }

    private fun listTasks(listId: String, query: Map<String, String>): JsonObject {
        val before = query["modified_before"]?.let(Instant::parse)
        val after = query["modified_after"]?.let(Instant::parse)
        return newestFirst(tasks.values.filter { task ->
            listId in task.lists && (task.closed == null || query["include_archived"] == "y") &&
                (before == null || task.modified < before) && (after == null || task.modified > after)
        }, query)
    }

    private fun newestFirst(found: List<Task>, query: Map<String, String>) = JsonObject().apply {
        val sorted = found.sortedWith(compareByDescending<Task> { it.modified }.thenByDescending { it.id })
        add("tasks", JsonArray().apply {
            sorted.take(query["item_count"]?.toIntOrNull() ?: sorted.size).forEach { add(toJson(it)) }
        })
    }

    private fun contacts(includeInactive: Boolean) = JsonObject().apply {
        add("organizations", JsonArray().apply {
            organizations.forEach { org ->
                add(org.deepCopy().apply {
                    for (name in listOf("persons", "roles")) {
                        add(name, JsonArray().apply {
                            org.getAsJsonArray(name).map { it.asJsonObject }
                                .filter { includeInactive || it["banned"]?.asBoolean != true }
                                .forEach { add(public(it)) }
                        })
                    }
                })
            }
        })
    }

    private fun task(id: String) = tasks[id.toLongOrNull()] ?: throw ApiError(403, "access_denied_task", "Access to task $id is denied")

    private fun form(id: String) = forms.find { it.str("id") == id } ?: throw ApiError(403, "access_denied_form", "Access to form $id is denied")

    private fun list(id: String) = id.takeIf { it in listIds } ?: throw ApiError(403, "access_denied_project", "Access to list $id is denied")

    private fun person(id: String?, email: String?) = persons.find { (id != null && it.str("id") == id) || (email != null && it.str("email") == email) }
        ?: throw ApiError(400, "invalid_person_id_email", "No person with id $id or email $email")

    /** The uploaded files of these guids, as a task or a comment shows them */
    private fun attachments(guids: JsonArray?) = JsonArray().apply {
        guids?.forEach { guid ->
            val upload = uploads[guid.asString]
                ?: throw ApiError(400, "unrecognized_attachment_id", "Unrecognized attachment id ${guid.asString}")
            add(JsonObject().apply {
                add("id", guid)
                addProperty("name", upload.name)
                addProperty("size", upload.bytes.size)
                addProperty("md5", upload.bytes.md5().hex())
            })
        }
    }

    private fun wrap(task: Task) = JsonObject().apply { add("task", toJson(task)) }

    private fun toJson(task: Task) = task.json.deepCopy().apply {
        addProperty("id", task.id)
        addProperty("create_date", task.created.toString())
        addProperty("last_modified_date", task.modified.toString())
        task.closed?.let { addProperty("close_date", it.toString()) }
        add("author", public(task.author))
        add("subscribers", JsonArray().apply { task.subscribers.forEach { add(public(it)) } })
        add("list_ids", JsonArray().apply { task.lists.forEach { add(it.toLong()) } })
        add("comments", task.comments.deepCopy())
    }

    private companion object {
        fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

        fun listIds(lists: JsonArray): Set<String> = lists.flatMap { list ->
            val children = list.asJsonObject.getAsJsonArray("children") ?: JsonArray()
            listIds(children) + list.asJsonObject.str("id").orEmpty()
        }.toSet()

        /** A person or role without its security key */
        fun public(person: JsonObject) = person.deepCopy().apply { remove("security_key") }

        fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
    }
}

/** Starts the stand-in: the arguments are the port (8080) and the data file (stubs/pyrus-data.json) */
fun main(args: Array<String>) {
    val server = PyrusStub(File(args.getOrNull(1) ?: "stubs/pyrus-data.json")).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Pyrus stand-in serving http://localhost:${server.address.port}/v4")
}
