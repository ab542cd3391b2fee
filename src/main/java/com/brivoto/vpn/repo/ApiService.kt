/*
 * Declares the account API as Retrofit calls, each giving an Observable of the server's Resource
 * envelope decoded by Gson. Form-encoded calls send their fields in the body; the others send none
 * and rely on the token header that ApiFactory adds.
 */
package com.brivoto.vpn.repo

import com.brivoto.vpn.network.ApiFactory
import com.brivoto.vpn.repo.model.UserInfo
import com.brivoto.vpn.repo.resource.Resource
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {

    /**
     * Retrofit leaves a null inviteCode out of the form.
     */
    @FormUrlEncoded
    @POST("user/register")
    fun register(
        @Field("email") email: String, @Field("password") password: String, @Field("invite_code") inviteCode: String?
    ): Observable<Resource<Unit>>

    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("email") email: String, @Field("password") password: String): Observable<Resource<UserInfo>>

    @POST("user/logout")
    fun logout(): Observable<Resource<Unit>>

    @GET("user/info")
    fun getUserInfo(): Observable<Resource<UserInfo>>

    @POST("user/verify_mail")
    fun sendVerifyMail(): Observable<Resource<Unit>>

    @FormUrlEncoded
    @POST("user/password")
    fun changePassword(@Field("old_password") old: String, @Field("new_password") new: String):
        Observable<Resource<Unit>>

    @GET("web/domain")
    fun getWebDomain(): Observable<Resource<String>>
}

/**
 * Creates a new service proxy on each call, all backed by the one shared Retrofit.
 */
fun ApiFactory.getApiService(): ApiService = retrofit.create(ApiService::class.java)
