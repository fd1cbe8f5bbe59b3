/*
 * Describes one named role and its banned flag, which Gson reads from matching JSON keys.
 */
package blog.greengoblet.pyrus.api.model

import com.google.gson.annotations.SerializedName

data class PyrusRole(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("banned")
    val banned: Boolean
)
