package blog.greengoblet.pyrus.api.model

data class PyrusRateLimit(
    /**
     * The maximum number of calls available to client
     */
    val limit: Long,
    /**
     * The number of remaining available calls
     */
    val remaining: Long,
    /**
     * The number of seconds until remaining call counter is reset in Unix time
     */
    val reset: Long,
)
