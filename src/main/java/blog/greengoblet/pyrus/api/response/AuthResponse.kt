/*
 * Holds the single string that Gson reads from the JSON key access_token into pyrusAccessToken.
 */
package blog.greengoblet.pyrus.api.response

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("access_token")
    val pyrusAccessToken: String
)
