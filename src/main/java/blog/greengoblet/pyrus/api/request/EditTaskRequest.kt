package blog.greengoblet.pyrus.api.request

import blog.greengoblet.pyrus.api.model.task.PyrusTaskAction
import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so callers set only what they want to change. Subscribers here are
 * plain identifier strings, not CreateTaskRequest.Subscriber objects. The skipSatisfaction key is
 * camelCase while the others are snake_case, so keep it exactly as written.
 */
data class EditTaskRequest(
    /**
     * Task subject
     */
    @SerializedName("subject")
    val subject: String? = null,

    /**
     * Task text
     */
    @SerializedName("text")
    val text: String? = null,

    /**
     * An array of attachment identifiers from previously loaded attachments
     * that should be added to the task
     */
    @SerializedName("attachments")
    val attachments: List<String>? = null,

    /**
     * An array of subscribers
     */
    @SerializedName("subscribers")
    val subscribers: List<String>? = null,

    /**
     * Closes the task when action equals 'finished' and opens it when action equals 'reopened'
     */
    @SerializedName("action")
    val action: PyrusTaskAction? = null,

    /**
     * Identifier of the list including a reference to the task
     */
    @SerializedName("added_list_ids")
    val addedListIds: List<String>? = null,

    /**
     * Identifier of the list disabling a reference to the task
     */
    @SerializedName("removed_list_ids")
    val removedListIds: List<String>? = null,

    /**
     * Adds record about performed work of specified amount of minutes for non-finalized task
     */
    @SerializedName("spent_minutes")
    val spentMinutes: Int? = null,

    /**
     * If is specified and equals 'true', user won't be prompted to collect satisfaction score
     */
    @SerializedName("skipSatisfaction")
    val skipSatisfaction: Boolean? = null
)
