package blog.greengoblet.pyrus.api.request

import com.google.gson.annotations.SerializedName

/**
 * Only text is required; subject, attachments and subscribers default to null, so callers can
 * leave them out.
 */
data class CreateTaskRequest(
    /**
     * Task subject
     */
    @SerializedName("subject")
    val subject: String? = null,

    /**
     * Task text
     */
    @SerializedName("text")
    val text: String,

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
    val subscribers: List<Subscriber>? = null
) {
    /**
     * Each subscriber is given either by id or, when no id is used, by email.
     */
    data class Subscriber(
        /**
         * Subscriber identifier
         */
        @SerializedName("id")
        val id: String? = null,

        /**
         * Subscriber email address passed when user identifier is not used
         */
        @SerializedName("email")
        val email: String? = null
    )
}
