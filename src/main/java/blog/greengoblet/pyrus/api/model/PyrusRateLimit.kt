package blog.greengoblet.pyrus.api.model

data class PyrusRateLimit(
    /**
     * The maximum number of calls available to client
     */
    val rateLimitLimit: Long,
    /**
     * The number of remaining available calls
     */
    val rateLimitRemaining: Long,
    /**
     * The number of seconds until remaining call counter is reset in Unix time
     */
    val rateLimitReset: Long,
)
