package com.callevex.util

import io.reactivex.Observable
import java.net.HttpURLConnection
import java.net.URL

class Network {
    companion object {
        private const val MAX_REDIRECTS = 10

        /**
         * Emits the address that url ends at after its HTTP redirects (at most 10 hops; a relative
         * Location is resolved against the address that sent it), then completes. A failed
         * request goes to onError. Runs on the subscribing thread.
         */
        fun handleRedirect(url: String): Observable<String> = Observable.fromCallable {
            var current = URL(url)
            for (hop in 0 until MAX_REDIRECTS) {
                val connection = current.openConnection() as HttpURLConnection
                connection.instanceFollowRedirects = false
                connection.requestMethod = "HEAD"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                val code = connection.responseCode
                val location = connection.getHeaderField("Location")
                connection.disconnect()
                if (code !in 300..399 || location == null) break
                current = URL(current, location)
            }
            current.toString()
        }
    }
}
