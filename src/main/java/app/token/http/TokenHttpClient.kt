package app.token.http

interface TokenHttpClient {
    /**
     * Fetches a new token, keeps it for HttpTokenProvider and returns it.
     */
    suspend fun fetch(): String
}
