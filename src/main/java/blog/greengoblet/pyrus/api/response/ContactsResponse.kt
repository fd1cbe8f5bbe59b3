/*
 * Wraps the organizations array of a JSON reply, which Gson reads as a list of PyrusOrganization
 * objects.
 */
package blog.greengoblet.pyrus.api.response

import blog.greengoblet.pyrus.api.model.PyrusOrganization
import com.google.gson.annotations.SerializedName

data class ContactsResponse(
    @SerializedName("organizations")
    val organizations: List<PyrusOrganization>
)
