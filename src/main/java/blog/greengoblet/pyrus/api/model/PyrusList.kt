/*
 * Gson reads a list and its nested child lists, each the same type, from JSON.
 */
package blog.greengoblet.pyrus.api.model

import com.google.gson.annotations.SerializedName

data class PyrusList(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("children")
    val children: List<PyrusList>
)
