/*
 * Holds one user's name, email, type and banned flag; Gson maps the first_name and last_name keys
 * onto camelCase properties.
 */
package blog.greengoblet.pyrus.api.model

import com.google.gson.annotations.SerializedName

data class PyrusUser(
    @SerializedName("id")
    val id: String,
    @SerializedName("first_name")
    val firstName: String,
    @SerializedName("last_name")
    val lastName: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("banned")
    val banned: Boolean,
)
