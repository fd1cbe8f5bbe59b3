package blog.greengoblet.pyrus.api.request

import com.google.gson.annotations.SerializedName

data class AuthenticateRequest(
    /**
     * User's email or phone
     */
    @SerializedName("login")
    val login: String,

    /**
     * User's secret authorization key
     */
    @SerializedName("security_key")
    val securityKey: String
)
