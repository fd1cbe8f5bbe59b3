/*
 * Gson-mapped form with id, name and untyped fields that callers must cast.
 */
package blog.greengoblet.pyrus.api.model.form

import com.google.gson.annotations.SerializedName

data class PyrusForm(
        @SerializedName("id")
        val id: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("fields")
        val fields: List<Any>
)
