/*
 * Holds the single Retrofit client for the backend; apiService is built lazily on first use, so
 * the base URL property must be set before any code touches it.
 */
package it.garritro.prenotofacile

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkClient {

    /**
     * The backend's base URL. The system property "prenotofacile.baseUrl" points a run at another
     * server, such as the stand-in in stubs/.
     */
    private val baseUrl: String =
        System.getProperty("prenotofacile.baseUrl") ?: "https://www.booking-portal.example/portal/api/"

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
