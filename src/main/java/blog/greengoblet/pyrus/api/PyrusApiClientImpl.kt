/*
 * Wraps the Pyrus HTTP API in blocking calls. Each public method builds an OkHttp request against
 * the configured endpoint and runs it synchronously. It then reports the rate-limit headers to the
 * optional callback, and either deserializes the JSON body with Gson or throws the error body as a
 * PyrusError. An application interceptor adds a Bearer header whenever a token is held, so
 * authenticate must succeed before other calls carry credentials; it stores the token that all
 * later requests read. Two clients share that interceptor: one for JSON calls, and one with 120 s
 * write and read timeouts that only uploadAttachment uses.
 */
package blog.greengoblet.pyrus.api

import blog.greengoblet.pyrus.api.model.PyrusList
import blog.greengoblet.pyrus.api.model.PyrusOrganization
import blog.greengoblet.pyrus.api.model.PyrusRateLimit
import blog.greengoblet.pyrus.api.model.error.PyrusError
import blog.greengoblet.pyrus.api.model.form.PyrusForm
import blog.greengoblet.pyrus.api.model.task.PyrusTask
import blog.greengoblet.pyrus.api.request.AuthenticateRequest
import blog.greengoblet.pyrus.api.request.CreateTaskByFormRequest
import blog.greengoblet.pyrus.api.request.CreateTaskRequest
import blog.greengoblet.pyrus.api.request.EditTaskRequest
import blog.greengoblet.pyrus.api.response.AuthResponse
import blog.greengoblet.pyrus.api.response.ContactsResponse
import blog.greengoblet.pyrus.api.response.ListsResponse
import blog.greengoblet.pyrus.api.response.TaskResponse
import blog.greengoblet.pyrus.api.response.TasksResponse
import blog.greengoblet.pyrus.api.response.UploadResponse

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Implementation of [PyrusApiClient] based on OkHttp
 *
 * @property pyrusApiEndpoint Endpoint of the Pyrus API
 * @property pyrusRateLimitCallback Callback of the rate limit
 */
class PyrusApiClientImpl(
        private val pyrusApiEndpoint: String,
        private val pyrusRateLimitCallback: PyrusApiClient.RateLimitCallback?) : PyrusApiClient {

    /** The login of the Pyrus account */
    private var pyrusLogin: String = ""
    /** The security key of the Pyrus account */
    private var pyrusSecurityKey: String = ""
    /** The access token of the Pyrus account */
    private var pyrusAccessToken: String = ""

    /**
     * Interceptor for authenticate the API requests
     *
     * If [pyrusAccessToken] is blank, nothing will be added to the header.
     * So to use this interceptor, you need to call the [authenticate] method at the beginning of the interaction
     */
    private val pyrusApiAuthInterceptor: Interceptor = Interceptor { chain ->
        chain.request().newBuilder().also {
            // The token is read each time a request passes through, not when the client is built,
            // so a token stored by authenticate applies to every call made after it. While the
            // token is blank, including during the first authenticate call, requests go out with
            // no Authorization header.
            if (pyrusAccessToken.isNotBlank()) {
                // header() replaces any Authorization value already on the request rather than
                // adding a second one.
                it.header("Authorization", "Bearer $pyrusAccessToken")
            }
        }.build().run(chain::proceed)
    }

    /** Custom [OkHttpClient] for the Pyrus API */
    private val pyrusApiClient: OkHttpClient = OkHttpClient.Builder()
            .writeTimeout(60L, TimeUnit.SECONDS)
            .addInterceptor(pyrusApiAuthInterceptor)
            .addNetworkInterceptor(HttpLoggingInterceptor().apply {
                // HEADERS logs request and response lines and headers but not bodies, so JSON
                // payloads stay out of the log.
                level = HttpLoggingInterceptor.Level.HEADERS
                // The logger is registered as a network interceptor, so it runs after the auth
                // interceptor has added the Bearer header. Without this redaction the token would
                // be written to the log.
                redactHeader("Authorization")
            })
            .build()

    /** Custom [OkHttpClient] for uploading files to the Pyrus API */
    private val pyrusApiUploadClient: OkHttpClient = OkHttpClient.Builder()
            .writeTimeout(120L, TimeUnit.SECONDS)
            .readTimeout(120L, TimeUnit.SECONDS)
            .addInterceptor(pyrusApiAuthInterceptor)
            .addNetworkInterceptor(HttpLoggingInterceptor().apply {
                // Uses the same header-only level as the JSON client, so uploaded file contents
                // are never logged.
                level = HttpLoggingInterceptor.Level.HEADERS
                // Redaction is set per HttpLoggingInterceptor instance, so this logger needs its
                // own call even though the JSON client's logger already has one.
                redactHeader("Authorization")
            })
            .build()

    /** [Gson] instance to work with the Pyrus API */
    private val pyrusApiClientGson: Gson = GsonBuilder().create()

    /**
     * Process the request to the Json
     *
     * @param request Request
     * @return Json
     */
    private fun <T> process(request: T): RequestBody {
        // Serializes with Gson's default settings, so properties that are null are left out of the
        // JSON instead of being sent as null.
        return pyrusApiClientGson.toJson(request).toRequestBody("application/json".toMediaType())
    }

    /**
     * Process the Json response from Pyrus to the target type
     *
     * @param response Response
     * @return Response received from Json serialization
     */
    private inline fun <reified T> process(response: Response): T {
        // Headers that are absent or not whole numbers become -1. For example,
        // "X-RateLimit-Remaining: 42" gives remaining = 42, while a missing X-RateLimit-Reset
        // gives reset = -1, so a callback can tell "unknown" apart from a real zero. The public
        // methods below carry out these same steps inline rather than calling this function.
        val pyrusRateLimit = PyrusRateLimit(
                limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

        // Notifying client about rate limit changes
        pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

        // The callback has already fired by this point, so it is notified for failed responses as
        // well as successful ones.
        return if (response.isSuccessful) {
            // Because T is reified, T::class.java is resolved at each call site. A Class object
            // carries no type arguments, though, so any generic parameters inside T are not seen
            // by Gson.
            pyrusApiClientGson.fromJson(response.body?.charStream(), T::class.java)
        } else {
            // Non-2xx bodies are parsed as PyrusError and thrown, which requires PyrusError to be
            // a Throwable; the caller receives the server's error payload as an exception instead
            // of a return value.
            throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
        }
    }

    /**
     * @see [PyrusApiClient.authenticate]
     */
    override fun authenticate(login: String, securityKey: String): String {
        // The built request is not the function's result. The return inside the inline also and
        // use lambdas exits authenticate itself, and use closes the response on both the return
        // and the throw paths.
        Request.Builder()
                .url("$pyrusApiEndpoint/auth")
                .post(process(AuthenticateRequest(login, securityKey)))
                .build()
                .also { request ->
                    pyrusApiClient.newCall(request).execute().use { response ->
                        val pyrusRateLimit = PyrusRateLimit(
                                limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                                remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                                reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

                        // Notifying client about rate limit changes
                        pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

                        // Any 2xx status counts as success; every other status goes to the error
                        // branch.
                        if (response.isSuccessful) {
                            // The token is taken from AuthResponse and stored before it is
                            // returned, so later calls send it through the interceptor.
                            return pyrusApiClientGson
                                    .fromJson(response.body?.charStream(), AuthResponse::class.java)
                                    .pyrusAccessToken
                                    .also { accessToken ->
                                        pyrusLogin = login
                                        // Login and key are saved only after the server has
                                        // accepted them; a failed attempt leaves the previous
                                        // credentials and token in place.
                                        pyrusSecurityKey = securityKey
                                        // From this assignment on, every request through either
                                        // client carries "Bearer " followed by this token.
                                        pyrusAccessToken = accessToken
                                    }
                        } else {
                            // Throwing here skips the assignments above, so an earlier token, if
                            // any, keeps being sent.
                            throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
                        }
                    }
                }
    }

    /**
     * @see [PyrusApiClient.createTask]
     */
    override fun createTask(request: CreateTaskRequest): PyrusTask {
        // Posts the serialized CreateTaskRequest to /tasks and unwraps the task from the
        // TaskResponse envelope. The control flow matches authenticate: the return and the throw
        // leave the function from inside use.
        Request.Builder()
                .url("$pyrusApiEndpoint/tasks")
                .post(process(request))
                .build()
                .also { request ->
                    pyrusApiClient.newCall(request).execute().use { response ->
                        val pyrusRateLimit = PyrusRateLimit(
                                limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                                remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                                reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

                        // Notifying client about rate limit changes
                        pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

                        if (response.isSuccessful) {
                            // Only the task field of the envelope reaches the caller.
                            return pyrusApiClientGson.fromJson(response.body?.charStream(), TaskResponse::class.java).task
                        } else {
                            // An error body is thrown as PyrusError, as in every other method
                            // here.
                            throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
                        }
                    }
                }
    }

    /**
     * @see [PyrusApiClient.createTaskByForm]
     */
    override fun createTaskByForm(request: CreateTaskByFormRequest): PyrusTask {
        // Uses the same endpoint and response handling as createTask; only the request type, and
        // so the JSON sent, differs.
        Request.Builder()
                .url("$pyrusApiEndpoint/tasks")
                .post(process(request))
                .build()
                .also { request ->
                    pyrusApiClient.newCall(request).execute().use { response ->
                        val pyrusRateLimit = PyrusRateLimit(
                                limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                                remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                                reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

                        // Notifying client about rate limit changes
                        pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

                        if (response.isSuccessful) {
                            // The created task is read from the same TaskResponse envelope that
                            // createTask uses.
                            return pyrusApiClientGson.fromJson(response.body?.charStream(), TaskResponse::class.java).task
                        } else {
                            throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
                        }
                    }
                }
    }

    /**
     * @see [PyrusApiClient.editTask]
     */
    override fun editTask(taskId: String, request: EditTaskRequest): PyrusTask {
        // The id is placed into the path string before the URL is parsed, so it must be a single
        // plain path segment; a value containing / or ? would change the URL's structure. The edit
        // is sent as a POST to /tasks/{id}, the same path that fetchTaskById reads with GET.
        Request.Builder()
                .url("$pyrusApiEndpoint/tasks/$taskId")
                .post(process(request))
                .build()
                .also { request ->
                    pyrusApiClient.newCall(request).execute().use { response ->
                        val pyrusRateLimit = PyrusRateLimit(
                                limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                                remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                                reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

                        // Notifying client about rate limit changes
                        pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

                        if (response.isSuccessful) {
                            // The updated task is read from the task field of the same envelope
                            // used for creation.
                            return pyrusApiClientGson.fromJson(response.body?.charStream(), TaskResponse::class.java).task
                        } else {
                            throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
                        }
                    }
                }
    }

    /**
     * @see [PyrusApiClient.fetchTaskById]
     */
    override fun fetchTaskById(taskId: String): PyrusTask {
        // Sends a GET with no body. Request.Builder.url throws IllegalArgumentException before
        // anything is sent if the assembled string is not a valid http or https URL.
        Request.Builder()
                .url("$pyrusApiEndpoint/tasks/$taskId")
                .get()
                .build()
                .also { request ->
                    pyrusApiClient.newCall(request).execute().use { response ->
                        val pyrusRateLimit = PyrusRateLimit(
                                limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                                remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                                reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

                        // Notifying client about rate limit changes
                        pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

                        if (response.isSuccessful) {
                            // On success the task is unwrapped from TaskResponse, so callers of
                            // both fetchTaskById and editTask get the same PyrusTask shape.
                            return pyrusApiClientGson.fromJson(response.body?.charStream(), TaskResponse::class.java).task
                        } else {
                            throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
                        }
                    }
                }
    }

    /**
     * @see [PyrusApiClient.fetchFormById]
     */
    override fun fetchFormById(formId: String): PyrusForm {
        // Unlike the task calls, this method parses the form directly from the body without an
        // envelope, so PyrusForm must match the top-level JSON object.
        Request.Builder()
                .url("$pyrusApiEndpoint/forms/$formId")
                .get()
                .build()
                .also { request ->
                    pyrusApiClient.newCall(request).execute().use { response ->
                        val pyrusRateLimit = PyrusRateLimit(
                                limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                                remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                                reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

                        // Notifying client about rate limit changes
                        pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

                        if (response.isSuccessful) {
                            // The whole body maps to PyrusForm with no wrapping object.
                            return pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusForm::class.java)
                        } else {
                            throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
                        }
                    }
                }
    }

    /**
     * @see [PyrusApiClient.fetchTaskByListId]
     */
    override fun fetchTaskByListId(
            listId: String,
            itemCount: Int?,
            includeArchived: Boolean?,
            modifiedBefore: String?,
            modifiedAfter: String?): List<PyrusTask> {
        "$pyrusApiEndpoint/lists/$listId/tasks".toHttpUrl().newBuilder().also { urlBuilder ->
            itemCount?.also { urlBuilder.setQueryParameter("item_count", it.toString()) }
            // include_archived is sent as "y" only when the flag is true; false and null both
            // leave it out. For example, includeArchived = false with no other options requests
            // the bare /lists/{listId}/tasks.
            includeArchived?.also { if (includeArchived) urlBuilder.setQueryParameter("include_archived", "y") }
            // The date strings pass through unchanged; setQueryParameter percent-encodes them and
            // replaces any earlier value with the same name.
            modifiedBefore?.also { urlBuilder.setQueryParameter("modified_before", it) }
            // With itemCount = 50 and only modifiedAfter also set, the URL becomes
            // /lists/{listId}/tasks?item_count=50&modified_after=<value>, with parameters in the
            // order they are set.
            modifiedAfter?.also { urlBuilder.setQueryParameter("modified_after", it) }
        }.also { urlBuilder ->
            Request.Builder()
                    .url(urlBuilder.build())
                    .get()
                    .build()
                    .also { request ->
                        pyrusApiClient.newCall(request).execute().use { response ->
                            val pyrusRateLimit = PyrusRateLimit(
                                    limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                                    remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                                    reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

                            // Notifying client about rate limit changes
                            pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

                            if (response.isSuccessful) {
                                // The task list comes from the tasks field of TasksResponse, the
                                // same envelope that fetchInbox reads.
                                return pyrusApiClientGson.fromJson(response.body?.charStream(), TasksResponse::class.java).tasks
                            } else {
                                // Errors from list queries are thrown as PyrusError like the other
                                // calls.
                                throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
                            }
                        }
                    }
        }
    }

    /**
     * @see [PyrusApiClient.uploadAttachment]
     */
    override fun uploadAttachment(attachment: File): String {
        // The part is named "file" and carries the file's own name. asRequestBody is given no
        // media type, so the part has no Content-Type of its own. The file is read from disk only
        // when the body is written during the call, which runs on the upload client with its
        // longer timeouts.
        MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", attachment.name, attachment.asRequestBody())
                .build()
                .also { requestBody ->
                    Request.Builder()
                            .url("$pyrusApiEndpoint/files/upload")
                            .post(requestBody)
                            .build()
                            .also { request ->
                                pyrusApiUploadClient.newCall(request).execute().use { response ->
                                    val pyrusRateLimit = PyrusRateLimit(
                                            limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                                            remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                                            reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

                                    // Notifying client about rate limit changes
                                    pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

                                    if (response.isSuccessful) {
                                        // Only the guid string from UploadResponse is returned.
                                        return pyrusApiClientGson.fromJson(response.body?.charStream(), UploadResponse::class.java).guid
                                    } else {
                                        // A rejected upload is thrown as PyrusError after the
                                        // rate-limit callback has fired.
                                        throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
                                    }
                                }
                            }
                }
    }

    /**
     * @see [PyrusApiClient.fetchInbox]
     */
    override fun fetchInbox(itemCount: Int?): List<PyrusTask> {
        "$pyrusApiEndpoint/inbox".toHttpUrl().newBuilder().also { urlBuilder ->
            itemCount?.also { urlBuilder.setQueryParameter("item_count", it.toString()) }
        }.also { urlBuilder ->
            Request.Builder()
                    .url(urlBuilder.build())
                    .get()
                    .build()
                    .also { request ->
                        pyrusApiClient.newCall(request).execute().use { response ->
                            val pyrusRateLimit = PyrusRateLimit(
                                    limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                                    remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                                    reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

                            // Notifying client about rate limit changes
                            pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

                            // item_count is the only query option here, so a null itemCount
                            // requests a bare /inbox.
                            if (response.isSuccessful) {
                                // Inbox tasks are unwrapped from the tasks field of TasksResponse.
                                return pyrusApiClientGson.fromJson(response.body?.charStream(), TasksResponse::class.java).tasks
                            } else {
                                throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
                            }
                        }
                    }
        }
    }

    /**
     * @see [PyrusApiClient.fetchLists]
     */
    override fun fetchLists(): List<PyrusList> {
        // No query options are added, so the URL is always the endpoint followed by /lists.
        Request.Builder()
                .url("$pyrusApiEndpoint/lists")
                .get()
                .build()
                .also { request ->
                    pyrusApiClient.newCall(request).execute().use { response ->
                        val pyrusRateLimit = PyrusRateLimit(
                                limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                                remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                                reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

                        // Notifying client about rate limit changes
                        pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

                        if (response.isSuccessful) {
                            // The lists field of ListsResponse is returned.
                            return pyrusApiClientGson.fromJson(response.body?.charStream(), ListsResponse::class.java).lists
                        } else {
                            throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
                        }
                    }
                }
    }

    /**
     * @see [PyrusApiClient.fetchContacts]
     */
    override fun fetchContacts(includeInactive: Boolean?): List<PyrusOrganization> {
        "$pyrusApiEndpoint/contacts".toHttpUrl().newBuilder().also { urlBuilder ->
            includeInactive?.also { urlBuilder.setQueryParameter("include_inactive", includeInactive.toString()) }
        }.also { urlBuilder ->
            Request.Builder()
                    .url(urlBuilder.build())
                    .get()
                    .build()
                    .also { request ->
                        pyrusApiClient.newCall(request).execute().use { response ->
                            val pyrusRateLimit = PyrusRateLimit(
                                    limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: -1L,
                                    remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: -1L,
                                    reset = response.header("X-RateLimit-Reset")?.toLongOrNull() ?: -1L)

                            // Notifying client about rate limit changes
                            pyrusRateLimitCallback?.onRateLimitChanged(pyrusRateLimit)

                            // include_inactive is sent as "true" or "false". Unlike
                            // include_archived, an explicit false reaches the server; only null
                            // leaves the parameter out.
                            if (response.isSuccessful) {
                                // The organizations field of ContactsResponse is what callers
                                // receive.
                                return pyrusApiClientGson.fromJson(response.body?.charStream(), ContactsResponse::class.java).organizations
                            } else {
                                // As in every method here, the error body becomes the thrown
                                // PyrusError.
                                throw pyrusApiClientGson.fromJson(response.body?.charStream(), PyrusError::class.java)
                            }
                        }
                    }
        }
    }
}
