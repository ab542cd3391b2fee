/*
 * Builds, on first use, the one Retrofit instance that every API call shares.
 */
package com.brivoto.vpn.network

import com.brivoto.vpn.App
import com.brivoto.vpn.R
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {

    val retrofit: Retrofit by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder().header("token", App.app.appPreferences.token.orEmpty()).build()
            // Gson reads this body as code -1 with a null msg, so Resource.getErrorMessage falls
            // back to network_error. As a 200 reply it reaches subscribers as a value, not as an
            // RxJava error.
            try {
                chain.proceed(request)
            } catch (e: IOException) {
                // No server reached: a failure with no message.
                Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("")
                    .body(ResponseBody.create(null, "{\"code\":-1}")).build()
            }
        }.build()
        // Retrofit rejects a base_url that does not end with a slash; the plain RxJava2 adapter
        // runs each call on the subscribing thread.
        Retrofit.Builder().baseUrl(App.app.getString(R.string.base_url)).client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }
}
