/*
 * Holds the metadata for one file attachment, which Gson reads from the JSON keys named in the
 * annotations.
 */
package blog.greengoblet.pyrus.api.model

import com.google.gson.annotations.SerializedName

data class PyrusAttachment(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("size")
    val size: Long,
    @SerializedName("md5")
    val md5: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("version")
    val version: String
)
