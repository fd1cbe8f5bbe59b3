/*
 * Runs the client's calls against a PyrusStub HTTP server, which a class-level setup starts once
 * on a free port and all tests share. JUnit makes a new instance for each test. So each test gets
 * its own client aimed at that port, and its own rateLimits list filled by the client's rate limit
 * callback. Most tests call signIn first, because the server refuses calls without a token. Tasks
 * and tokens stay in the server's memory across tests, so assertions check ids the test itself
 * made.
 */
package blog.greengoblet.pyrus.api

import blog.greengoblet.pyrus.api.model.PyrusRateLimit
import blog.greengoblet.pyrus.api.model.error.PyrusError
import blog.greengoblet.pyrus.api.model.error.PyrusErrors
import blog.greengoblet.pyrus.api.model.form.field.FileFormField
import blog.greengoblet.pyrus.api.model.form.field.TextFormField
import blog.greengoblet.pyrus.api.model.task.PyrusTaskAction
import blog.greengoblet.pyrus.api.request.CreateTaskByFormRequest
import blog.greengoblet.pyrus.api.request.CreateTaskRequest
import blog.greengoblet.pyrus.api.request.EditTaskRequest
import blog.greengoblet.pyrus.stub.PyrusStub
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import java.util.logging.StreamHandler

/** Runs the client, built by its own Builder, against the Pyrus stand-in of stubs/ */
class PyrusApiClientTest {

    /**
     * Logins, form id and list id that the server's data file has to contain for the assertions to
     * hold.
     */
    companion object {
        private const val ANN = "ann@example.com"
        private const val BOB = "bob@example.com"
        private const val FORM_ID = 321
        private const val SALES_LIST_ID = "13"

        private lateinit var server: HttpServer

        @JvmStatic
        @BeforeAll
        fun startStandIn() {
            // Port 0 lets the system pick a free port. The data file path is relative to the
            // working directory of the test run.
            server = PyrusStub(File("stubs/pyrus-data.json")).start(0)
        }

        @JvmStatic
        @AfterAll
        fun stopStandIn() = server.stop(0)
    }

    /**
     * Every rate limit the client reports, in order. The list is fresh for each test, because
     * JUnit builds a new instance per test.
     */
    private val rateLimits = mutableListOf<PyrusRateLimit>()

    private val client = PyrusApiClient.Builder()
        .withUrl("http://localhost:${server.address.port}/v4")
        .withRateLimitCallback(object : PyrusApiClient.RateLimitCallback {
            override fun onRateLimitChanged(rateLimit: PyrusRateLimit) {
                rateLimits += rateLimit
            }
        })
        .build()

    /**
     * Returns the client itself so calls can chain. The key is the part of the login before '@'
     * plus -key, so ANN signs in with ann-key.
     */
    private fun signIn(login: String = ANN) = client.apply { authenticate(login, login.substringBefore('@') + "-key") }

    /**
     * Writes a non-empty temp file, since the server answers empty_file for zero bytes. It then
     * signs in as ANN, uploads the file and returns the guid that attachments and file fields
     * refer to.
     */
    private fun upload() = File.createTempFile("pyrus", ".txt").apply {
        deleteOnExit()
        writeText("report")
    }.let { signIn().uploadAttachment(it) }

    @Test
    fun `authenticate gives a token that opens the other calls, and logs neither the key nor the token`() {
        // Captures whatever reaches the java.util.logging logger named after OkHttpClient while
        // the client authenticates and makes one call.
        val log = ByteArrayOutputStream()
        val handler = StreamHandler(log, SimpleFormatter())
        val okHttpLogger = Logger.getLogger(OkHttpClient::class.java.name).apply { addHandler(handler) }
        val token = client.authenticate(ANN, "ann-key")
        assertTrue(token.isNotBlank())
        // This call needs the token, so its success shows the client kept the token from
        // authenticate.
        assertEquals(2, client.fetchLists().size)
        // StreamHandler buffers its output, so it is flushed before the captured text is read.
        okHttpLogger.removeHandler(handler.apply { flush() })
        // Finding /auth shows the log is not empty, so the next assertion is not met trivially.
        assertTrue(log.toString().contains("/auth"))
        assertFalse(log.toString().contains("ann-key") || log.toString().contains(token))
    }

    @Test
    fun `createTask with an uploaded attachment and a subscriber by email keeps the text and author`() {
        // The attachment guid comes from upload(). The subscriber's email has to match a person in
        // the data, or the server answers invalid_person_id_email.
        val task = signIn().createTask(CreateTaskRequest(
            subject = "Report", text = "Check the report", attachments = listOf(upload()),
            subscribers = listOf(CreateTaskRequest.Subscriber(email = BOB))))
        assertEquals("Check the report", task.text)
        assertEquals(ANN, task.author.email)
        // The server adds comments only through editTask, so a new task has none.
        assertTrue(task.comments.isEmpty())
    }

    @Test
    fun `createTaskByForm sends a text field and a file field`() {
        val guid = upload()
        // Field 1 takes text and field 2 takes upload guids. The server checks both ids against
        // form FORM_ID and each guid against its uploads.
        val task = signIn().createTaskByForm(CreateTaskByFormRequest(FORM_ID, listOf(
            TextFormField(1, "The lamp is broken"), FileFormField(2, listOf(guid)))))
        assertTrue(task.id.isNotBlank())
        assertEquals(ANN, task.author.email)
    }

    @Test
    fun `editTask adds the comment and closes the task`() {
        val task = signIn().createTask(CreateTaskRequest(text = "Fix the lamp"))
        // One edit adds exactly one comment, authored by whoever edits, and the FINISHED action
        // closes the task.
        val edited = client.editTask(task.id, EditTaskRequest(text = "Fixed", action = PyrusTaskAction.FINISHED))
        assertEquals("Fixed", edited.comments.single().text)
        assertEquals(ANN, edited.comments.single().author.email)
        // The inbox holds only open tasks, so the closed one must be absent.
        assertFalse(client.fetchInbox().any { it.id == task.id })
    }

    @Test
    fun `fetchTaskById returns the task as it was made`() {
        val task = signIn().createTask(CreateTaskRequest(text = "Call the client"))
        // Nothing edits the task between these calls, so both answers describe the same state.
        assertEquals(task, client.fetchTaskById(task.id))
    }

    @Test
    fun `fetchFormById returns the form and its fields`() {
        val form = signIn().fetchFormById(FORM_ID.toString())
        assertEquals("Service request", form.name)
        // These are the fields 1 and 2 that the createTaskByForm test fills.
        assertEquals(2, form.fields.size)
    }

    @Test
    fun `fetchTaskByListId returns closed tasks only with includeArchived, capped by itemCount`() {
        // The closed task is edited first, so the open one has the later modified time; on an
        // equal time, the higher id, which is the open task's, comes first. The server lists
        // newest first. So with includeArchived the ids come back as [open, closed], and itemCount
        // = 1 then keeps only open. Without includeArchived the closed task is left out. These
        // exact lists hold only while no other test adds tasks to SALES_LIST_ID.
        val closed = signIn().createTask(CreateTaskRequest(text = "Old lead"))
        client.editTask(closed.id, EditTaskRequest(text = "Lost", action = PyrusTaskAction.FINISHED, addedListIds = listOf(SALES_LIST_ID)))
        val open = client.createTask(CreateTaskRequest(text = "New lead"))
        client.editTask(open.id, EditTaskRequest(text = "Called", addedListIds = listOf(SALES_LIST_ID)))

        assertEquals(listOf(open.id), client.fetchTaskByListId(SALES_LIST_ID).map { it.id })
        assertEquals(listOf(open.id, closed.id), client.fetchTaskByListId(SALES_LIST_ID, includeArchived = true).map { it.id })
        assertEquals(listOf(open.id), client.fetchTaskByListId(SALES_LIST_ID, itemCount = 1, includeArchived = true).map { it.id })
    }

    @Test
    fun `uploadAttachment returns the guid of the file`() {
        assertTrue(upload().isNotBlank())
    }

    @Test
    fun `fetchInbox returns the tasks a person subscribes to, newest first`() {
        // The task subscribes person id 1002, so BOB must have that id for his inbox to show it.
        // itemCount = 1 keeps the newest task, and this new task also has the highest id if times
        // tie.
        val task = signIn().createTask(CreateTaskRequest(text = "Review the offer", subscribers = listOf(CreateTaskRequest.Subscriber(id = "1002"))))
        assertEquals(listOf(task.id), signIn(BOB).fetchInbox(itemCount = 1).map { it.id })
    }

    @Test
    fun `fetchLists returns the lists with their children`() {
        val lists = signIn().fetchLists()
        // Top-level lists come in data order, and only the single child of Projects is checked.
        assertEquals(listOf("Projects", "Sales"), lists.map { it.name })
        assertEquals("Website", lists.first().children.single().name)
    }

    @Test
    fun `fetchContacts returns banned persons and roles only with includeInactive`() {
        // Without includeInactive, banned persons and roles are left out. The one organization
        // then shows ANN, BOB and Support, and with it 3 persons and 2 roles, so exactly one
        // person and one role are banned.
        val active = signIn().fetchContacts().single()
        assertEquals(listOf(ANN, BOB), active.persons.map { it.email })
        assertEquals(listOf("Support"), active.roles.map { it.name })
        val all = client.fetchContacts(includeInactive = true).single()
        assertEquals(3, all.persons.size)
        assertEquals(2, all.roles.size)
    }

    @Test
    fun `the rate limit callback hears the limit and a falling remaining count`() {
        // authenticate, fetchLists and fetchInbox each answer once, so the callback fires three
        // times, authenticate's response included.
        signIn().fetchLists()
        client.fetchInbox()
        assertEquals(listOf(5000L, 5000L, 5000L), rateLimits.map { it.limit })
        val remaining = rateLimits.map { it.remaining }
        // Remaining falls by one per call, e.g. [4990, 4989, 4988]. This holds only while no other
        // request reaches the server and its window does not reset between the calls.
        assertEquals((0..2).map { remaining[0] - it }, remaining)
        // Reset is an epoch second, and it lies after the current time.
        assertTrue(rateLimits.last().reset > Instant.now().epochSecond)
    }

    @Test
    fun `failed calls throw the PyrusErrors constant of their code`() {
        // PyrusError, a data class, compares by code alone, and the Deserializer builds that code
        // by upper-casing error_code, e.g. text_missing becomes TEXT_MISSING. The failed
        // authenticate leaves this test's client without a token, so fetchLists then fails with a
        // missing-token error.
        assertEquals(PyrusErrors.ERROR_INVALID_CREDENTIALS, assertThrows<PyrusError> { client.authenticate(ANN, "wrong-key") })
        assertEquals(PyrusErrors.ERROR_TOKEN_NOT_SPECIFIED, assertThrows<PyrusError> { client.fetchLists() })
        signIn()
        // An unknown task id gets access_denied_task rather than a not-found error.
        assertEquals(PyrusErrors.ERROR_ACCESS_DENIED_TASK, assertThrows<PyrusError> { client.fetchTaskById("999999") })
        assertEquals(PyrusErrors.ERROR_TEXT_MISSING, assertThrows<PyrusError> { client.createTask(CreateTaskRequest(text = "")) })
        assertEquals(PyrusErrors.ERROR_INVALID_FIELD_ID, assertThrows<PyrusError> {
            // Field 99 is not in the form, so the server rejects the request before making any
            // task.
            client.createTaskByForm(CreateTaskByFormRequest(FORM_ID, listOf(TextFormField(99, "No such field"))))
        })
    }

    @Test
    fun `the builder refuses a blank url`() {
        // The blank url fails inside withUrl itself, before build is ever called.
        assertThrows<IllegalArgumentException> { PyrusApiClient.Builder().withUrl("") }
    }
}
