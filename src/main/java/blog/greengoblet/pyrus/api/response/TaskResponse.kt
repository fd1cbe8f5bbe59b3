/*
 * Carries the single object that Gson reads from the task key of a JSON reply.
 */
package blog.greengoblet.pyrus.api.response

import blog.greengoblet.pyrus.api.model.task.PyrusTask
import com.google.gson.annotations.SerializedName

data class TaskResponse(
    @SerializedName("task")
    val task: PyrusTask
)
