/*
 * Holds the guid and md5_hash strings that Gson reads from a JSON reply, mapping md5_hash to
 * md5Hash.
 */
package blog.greengoblet.pyrus.api.response

import com.google.gson.annotations.SerializedName

data class UploadResponse(
    @SerializedName("guid") val guid: String,
    @SerializedName("md5_hash") val md5Hash: String
)
