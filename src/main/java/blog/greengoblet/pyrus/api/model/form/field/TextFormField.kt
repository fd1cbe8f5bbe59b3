/*
 * Form field carrying a plain text string as its value.
 */
package blog.greengoblet.pyrus.api.model.form.field

class TextFormField(
        id: Int,
        text: String
) : FormField<String>(id, text)
