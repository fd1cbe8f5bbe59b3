/*
 * Groups an organization's persons and roles as Gson decodes them; id is read from the
 * organization_id key.
 */
package blog.greengoblet.pyrus.api.model

import com.google.gson.annotations.SerializedName

data class PyrusOrganization(
    @SerializedName("organization_id")
    val id: String,
    @SerializedName("name")
    val name : String,
    @SerializedName("persons")
    val persons: List<PyrusUser>,
    @SerializedName("roles")
    val roles: List<PyrusRole>
)
