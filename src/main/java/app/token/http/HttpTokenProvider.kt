/*
 * Serves the token stored in the time_key_token preferences file, or an empty string when none is
 * stored, and refreshes it through the TokenHttpClient resolved from Koin on each call.
 * TokenFetcher writes the new token under KEY_TOKEN, which is how getToken returns it once
 * refreshToken completes.
 */
package app.token.http

import android.content.Context
import android.content.SharedPreferences
import app.token.TokenProvider
import org.koin.core.component.KoinApiExtension
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The token is the one TokenHttpClient fetched last, empty before the first fetch.
 */
@OptIn(KoinApiExtension::class)
class HttpTokenProvider(private val context: Context) : TokenProvider, KoinComponent {

    override fun getToken(): String {
        return preferences(context).getString(KEY_TOKEN, null) ?: ""
    }

    override suspend fun refreshToken() {
        get<TokenHttpClient>().fetch()
    }

    companion object {
        const val KEY_TOKEN = "token"

        private const val PREFERENCES = "time_key_token"

        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }
}
