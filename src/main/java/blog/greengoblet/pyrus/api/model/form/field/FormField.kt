/*
 * Sealed generic base: Gson writes each subclass as an id and value pair.
 */
package blog.greengoblet.pyrus.api.model.form.field

import com.google.gson.annotations.SerializedName

sealed class FormField<T>(
        @SerializedName("id")
        val id: Int,
        @SerializedName("value")
        val value: T
)
