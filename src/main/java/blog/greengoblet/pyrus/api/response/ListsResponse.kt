/*
 * Gson fills this wrapper from the lists array of a JSON reply, one PyrusList per element.
 */
package blog.greengoblet.pyrus.api.response

import blog.greengoblet.pyrus.api.model.PyrusList
import com.google.gson.annotations.SerializedName

data class ListsResponse(
    @SerializedName("lists")
    val lists: List<PyrusList>
)
