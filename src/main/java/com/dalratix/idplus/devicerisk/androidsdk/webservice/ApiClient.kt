/*
 * Builds the Retrofit instance for uploads: OkHttp with certificate pinning, a Gson converter, and
 * an interceptor that sends every request to one URL.
 */
package com.dalratix.idplus.devicerisk.androidsdk.webservice

import com.dalratix.idplus.devicerisk.androidsdk.Constants
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {
    /**
     * A Retrofit whose calls go to the ingestion URL exactly as given, with the certificate pins
     * of CERT_PIN_DOMAIN.
     */
    fun getRetrofitUploadData(url: String): Retrofit? {
        // Pinning applies only to hosts matching CERT_PIN_DOMAIN, and a chain matching any one of
        // the three pins passes.
        val pinner = CertificatePinner.Builder()
            .add(Constants.CERT_PIN_DOMAIN, Constants.CERT_PIN_DALRATIX, Constants.CERT_PIN_AMAZON_INTERMEDIATE, Constants.CERT_PIN_AMAZON_ROOT)
            .build()
        // Retrofit needs the base URL to end in a slash, so one is added; the interceptor then
        // rewrites each request to url, so paths declared on the service are ignored.
        return Retrofit.Builder()
            .baseUrl(if (url.endsWith("/")) url else "$url/")
            .client(OkHttpClient.Builder().certificatePinner(pinner)
                .addInterceptor { chain -> chain.proceed(chain.request().newBuilder().url(url).build()) }
                .build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
