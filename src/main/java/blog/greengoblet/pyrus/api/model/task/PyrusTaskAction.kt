/*
 * Task actions; Gson maps each constant to its lowercase JSON name.
 */
package blog.greengoblet.pyrus.api.model.task

import com.google.gson.annotations.SerializedName

enum class PyrusTaskAction {
    @SerializedName("finished")
    FINISHED,
    @SerializedName("reopened")
    REOPENED
}
