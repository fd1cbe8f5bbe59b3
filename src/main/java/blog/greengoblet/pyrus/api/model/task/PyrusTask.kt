/*
 * Gson model of a task that nests its author user and its list of comments.
 */
package blog.greengoblet.pyrus.api.model.task

import blog.greengoblet.pyrus.api.model.PyrusUser
import com.google.gson.annotations.SerializedName

/**
 * Both dates stay unparsed strings, exactly as the JSON sends them.
 */
data class PyrusTask(
        @SerializedName("id")
        val id: String,
        @SerializedName("text")
        val text: String,
        @SerializedName("create_date")
        val createDate: String,
        @SerializedName("last_modified_date")
        val lastModifiedDate: String,
        @SerializedName("author")
        val author: PyrusUser,
        @SerializedName("comments")
        val comments: List<PyrusTaskComment>
)
