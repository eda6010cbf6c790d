/*
 * Fetches a token string, stores it under HttpTokenProvider's token key in that provider's
 * preferences, and returns it, so getToken then sees it.
 */
package app.token

import android.content.Context
import app.fetch.StringFetcher
import app.token.http.HttpTokenProvider
import app.token.http.TokenHttpClient

class TokenFetcher(private val context: Context, private val fetcher: StringFetcher) : TokenHttpClient {

    override suspend fun fetch(): String {
        val token = fetcher.fetch()
        HttpTokenProvider.preferences(context).edit().putString(HttpTokenProvider.KEY_TOKEN, token).apply()
        return token
    }
}
