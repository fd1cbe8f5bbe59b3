/*
 * Request body for creating a task from a form, which Gson maps to the JSON keys form_id and
 * fields.
 */
package blog.greengoblet.pyrus.api.request

import blog.greengoblet.pyrus.api.model.form.field.FormField
import com.google.gson.annotations.SerializedName

/**
 * The star projection FormField<*> lets one list hold fields whose value types differ.
 */
data class CreateTaskByFormRequest(
    /**
     * Form ID
     */
    @SerializedName("form_id")
    val formId: Int,

    /**
     * An array of fields objects
     */
    @SerializedName("fields")
    val formFields: List<FormField<*>>? = null
)
