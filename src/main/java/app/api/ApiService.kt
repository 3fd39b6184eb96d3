/*
 * Declares the server endpoints that Retrofit turns into calls through ApiClient's Gson converter.
 * Each method only builds a Call, and nothing is sent until the caller enqueues or executes it.
 * Most endpoints identify the acting user by a userId query parameter.
 */
package app.api

import app.repo.Invite
import app.repo.LanguageSettings
import app.repo.MyMiDevice
import app.repo.MyMiLocation
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's server API. An empty user id means a user the server does not know yet.
 */
interface ApiService {

    /**
     * The whole user is sent as a JSON body, and the result is the server's copy of it.
     */
    @POST("users")
    fun updateUser(@Body user: LanguageSettings, @Query("id") id: String): Call<LanguageSettings>

    @POST("devices/{deviceId}/invites")
    fun generateQRCode(@Path("deviceId") deviceId: Int, @Query("userId") userId: String): Call<Invite>

    // phoneNumber carries the scanning user's id
    @POST("invites/{inviteId}/associate")
    fun associateInvite(@Path("inviteId") inviteId: String, @Query("phoneNumber") phoneNumber: String): Call<MyMiDevice>

    @DELETE("invites/{inviteId}")
    fun deleteInvite(@Path("inviteId") inviteId: String, @Query("userId") userId: String): Call<Unit>

    @PUT("devices/{deviceId}/location")
    fun updateDeviceLocation(
        @Path("deviceId") deviceId: Int,
        @Body location: MyMiLocation,
        @Query("userId") userId: String
    ): Call<Void>

    /**
     * Form-encoded, so the three values travel as form fields rather than as a JSON body.
     */
    @FormUrlEncoded
    @POST("feedback")
    fun sendFeedback(
        @Field("feedback") feedback: String,
        @Field("type") type: Int,
        @Field("userId") userId: String
    ): Call<Void>

    /**
     * Void results: only the HTTP status matters here, and any response body is discarded.
     */
    @POST("alerts/clear")
    fun clearAlerts(@Query("userId") userId: String): Call<Void>

    @POST("devices/refresh")
    fun refreshDevices(@Query("userId") userId: String): Call<Void>

    @POST("people/refresh")
    fun refreshPeople(@Query("userId") userId: String): Call<Void>

    @POST("status/refresh")
    fun refreshStatus(@Query("userId") userId: String): Call<Void>
}
