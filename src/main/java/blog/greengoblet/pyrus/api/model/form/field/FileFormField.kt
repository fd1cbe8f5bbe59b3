/*
 * Form field whose value is a list of file guid strings.
 */
package blog.greengoblet.pyrus.api.model.form.field

class FileFormField(
        id: Int,
        guids: List<String>
) : FormField<List<String>>(id, guids)
