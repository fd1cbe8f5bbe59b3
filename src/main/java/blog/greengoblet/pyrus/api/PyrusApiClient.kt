package blog.greengoblet.pyrus.api

import blog.greengoblet.pyrus.api.model.PyrusList
import blog.greengoblet.pyrus.api.model.PyrusOrganization
import blog.greengoblet.pyrus.api.model.PyrusRateLimit
import blog.greengoblet.pyrus.api.model.form.PyrusForm
import blog.greengoblet.pyrus.api.model.task.PyrusTask
import blog.greengoblet.pyrus.api.request.CreateTaskByFormRequest
import blog.greengoblet.pyrus.api.request.CreateTaskRequest
import blog.greengoblet.pyrus.api.request.EditTaskRequest
import java.io.File

/**
 * Calls to the Pyrus API. Instances come from Builder; optional parameters default to null.
 */
interface PyrusApiClient {

    /**
     * Getting session ID to make subsequent API calls
     */
    fun authenticate(login: String, securityKey: String): String

    /**
     * Creating a new task
     *
     * @param request A request to create a task
     *
     * @return A created task
     */
    fun createTask(request: CreateTaskRequest): PyrusTask

    /**
     * Creating a task using form
     *
     * @param request A request to create a task by form
     *
     * @return A created task
     */
    fun createTaskByForm(request: CreateTaskByFormRequest): PyrusTask

    /**
     * Editing an existing task
     *
     * @param taskId The task id
     * @param request A request to edit a task
     *
     * @return Returns edited task
     */
    fun editTask(taskId: String, request: EditTaskRequest): PyrusTask

    /**
     * Getting information about the task
     *
     * @param taskId The task id
     *
     * @return Returns the task
     */
    fun fetchTaskById(taskId: String): PyrusTask

    /**
     * Getting description of form
     *
     * @param formId The form id
     *
     * @return Returns the form
     */
    fun fetchFormById(formId: String): PyrusForm

    /**
     * Getting all tasks from the requested register.
     *
     * @param listId The list id
     * @param itemCount Flag for the number of tasks in the response
     * @param includeArchived Flag for including completed tasks in the response
     * @param modifiedBefore The date and time to get the register snapshot for
     * @param modifiedAfter The date and time maximum shift for the snapshot time
     *
     * @return Returns the list of tasks
     */
    fun fetchTaskByListId(
        listId: String,
        itemCount: Int? = null,
        includeArchived: Boolean? = null,
        modifiedBefore: String? = null,
        modifiedAfter: String? = null
    ): List<PyrusTask>

    /**
     * Uploading a file to attach it later.
     *
     * @param attachment The file to upload
     *
     * @return Returns the id of the uploaded file
     */
    fun uploadAttachment(attachment: File): String

    /**
     * Get a list of inbox tasks
     *
     * @param itemCount Flag for the number of tasks in the response
     *
     * @return Returns the list of tasks
     */
    fun fetchInbox(itemCount: Int? = null): List<PyrusTask>


    /**
     * Get all available lists
     *
     * @return Returns all available lists
     */
    fun fetchLists(): List<PyrusList>

    /**
     * Get the list of contacts of your organization and external organizations
     *
     * @param includeInactive Flag for including blocked users to the response
     *
     * @return List of available organizations
     */
    fun fetchContacts(includeInactive: Boolean? = null): List<PyrusOrganization>


    /**
     * Collects client settings; each setter returns this builder so calls can be chained.
     */
    class Builder {

        private object Configuration {
            const val PYRUS_API_V4 = "https://api.pyrus.com/v4"
        }

        // Defaults to the public v4 endpoint, so build() without withUrl() targets it.
        private var url: String = Configuration.PYRUS_API_V4

        // Optional; null means the client is given no rate limit callback.
        private var rateLimitCallback: RateLimitCallback? = null

        fun withUrl(url: String): Builder {
            // Rejects empty or whitespace-only URLs with IllegalArgumentException before
            // assigning, so a failed call keeps the previous URL. The format is not otherwise
            // checked.
            require(url.isNotBlank())
            this.url = url
            return this
        }

        // Passing null clears any callback set earlier.
        fun withRateLimitCallback(rateLimitCallback: RateLimitCallback?): Builder {
            this.rateLimitCallback = rateLimitCallback
            return this
        }

        // Creates a new client from the current values each time; later setter calls do not change
        // clients already built.
        fun build(): PyrusApiClient {
            return PyrusApiClientImpl(url, rateLimitCallback)
        }
    }

    /**
     * Implemented by callers to receive PyrusRateLimit values; set through
     * withRateLimitCallback().
     */
    interface RateLimitCallback {
        fun onRateLimitChanged(rateLimit: PyrusRateLimit)
    }
}
