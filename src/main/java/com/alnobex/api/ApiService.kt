/*
 * Declares, for Retrofit, the backend endpoints the app calls for accounts, wallet and PIN, ride
 * and car offers and bookings, reviews, reports, notifications and calls. Retrofit generates the
 * implementation, and each method returns an unstarted Call whose raw ResponseBody the caller must
 * read and close itself, because no typed result is declared. The user's token is passed as an
 * explicit Authorization argument on each protected call, so callers supply the complete header
 * value every time. Paged lists are fetched through the @Url methods, and uploads use multipart
 * methods whose part keys must match the server's field names.
 */
package com.alnobex.api

import com.alnobex.models.BankModel
import com.alnobex.models.BookCarModel
import com.alnobex.models.CallModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.SearchCarModel
import com.alnobex.models.SearchRideModel
import com.alnobex.models.UserModel
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Relative paths in the annotations resolve against the base URL of the Retrofit instance that
 * creates this interface. A returned Call can be executed or enqueued only once, so a retry needs
 * clone().
 */
interface ApiService {

    /**
     * Sent without an Authorization header, as are checkUpdate, the two register calls, login and
     * forgot.
     */
    @GET("country/list")
    @Headers("Accept: application/json")
    fun listCountry(): Call<ResponseBody>

    @GET("check-update")
    @Headers("Accept: application/json")
    fun checkUpdate(): Call<ResponseBody>

    @POST("verify-number")
    @Headers("Accept: application/json")
    fun verifyNumber(@Header("Authorization") header: String, @Body requestBody: RequestBody): Call<ResponseBody>

    /**
     * The UserModel is serialized by the converter configured on Retrofit. register posts the same
     * model type to a different path.
     */
    @POST("register/check")
    @Headers("Accept: application/json")
    fun checkEmailAndPhone(@Body userdata: UserModel): Call<ResponseBody>

    @POST("register")
    @Headers("Accept: application/json")
    fun register(@Body userdata: UserModel): Call<ResponseBody>

    @POST("login")
    @Headers("Accept: application/json")
    fun login(@Body param: RequestBody): Call<ResponseBody>

    @GET("logout")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun logout(@Header("Authorization") header: String): Call<ResponseBody>

    @GET("profile")
    @Headers("Accept: application/json")
    fun profile(@Header("Authorization") header: String): Call<ResponseBody>


    /**
     * Path values are URL-encoded by default, so an id such as "a/b" is sent as the single segment
     * "a%2Fb" and not as two segments.
     */
    @GET("profile/{id}")
    @Headers("Accept: application/json")
    fun getUserProfile(@Header("Authorization") header: String, @Path("id") userId: String): Call<ResponseBody>

    @GET("payment/{type}/{id}")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    /**
     * Both path values fill their segments in order. For example, type "t" and id "42" request
     * payment/t/42.
     */
    fun getPaymentUrl(
        @Header("Authorization") header: String,
        @Path("type") type: String,
        @Path("id") id: String
    ): Call<ResponseBody>

    @POST("change-pin")
    @Headers("Accept: application/json")
    fun walletChangePin(@Header("Authorization") header: String, @Body requestBody: RequestBody): Call<ResponseBody>

    @POST("verify-pin")
    @Headers("Accept: application/json")
    fun walletVerifyPin(@Header("Authorization") header: String, @Body requestBody: RequestBody): Call<ResponseBody>

    @GET("has-pin")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun walletHasPin(@Header("Authorization") header: String): Call<ResponseBody>

    @POST("new-pin")
    @Headers("Accept: application/json")
    fun walletNewPin(@Header("Authorization") header: String, @Body requestBody: RequestBody): Call<ResponseBody>

    /**
     * Token-only GET; the history is returned in the raw body for the caller to parse.
     */
    @GET("wallet/history")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun getWalletHistory(@Header("Authorization") header: String): Call<ResponseBody>

    @POST("payment-back")
    @Headers("Accept: application/json")
    fun paymentFailedOnBack(@Header("Authorization") header: String, @Body requestBody: RequestBody): Call<ResponseBody>

    @POST("add-money")
    @Headers("Accept: application/json")
    fun addMoney(@Header("Authorization") header: String, @Body requestBody: RequestBody): Call<ResponseBody>

    @POST("send-money")
    @Headers("Accept: application/json")
    fun sendMoney(@Header("Authorization") header: String, @Body requestBody: RequestBody): Call<ResponseBody>

    /**
     * This call has no body parameter, so Retrofit sends the POST with an empty body and only the
     * Authorization header accompanies it.
     */
    @POST("withdrawal")
    @Headers("Accept: application/json")
    fun withdrawalMoney(@Header("Authorization") header: String): Call<ResponseBody>

    /**
     * All three values are path segments, so this booking status change is requested with a GET.
     * For example, type "t", booking "7" and status "1" give wallet-booking/t/7/1.
     */
    @GET("wallet-booking/{type}/{booking_id}/{status}")
    @Headers("Accept: application/json")
    fun setCheckWalletForBooking(
        @Header("Authorization") header: String,
        @Path("type") type: String,
        @Path("booking_id") bookingId: String,
        @Path("status") sts: String

    ): Call<ResponseBody>

    /**
     * Uses a prebuilt body like login and sends no token.
     */
    @POST("password/reset")
    @Headers("Accept: application/json")
    fun forgot(@Body requestBody: RequestBody): Call<ResponseBody>

    @POST("password/change")
    @Headers("Accept: application/json")
    fun changePassword(@Header("Authorization") header: String, @Body requestBody: RequestBody): Call<ResponseBody>

    @POST("web-push")
    @Headers("Accept: application/json")
    fun updateFirebaseToken(@Header("Authorization") header: String, @Body requestBody: RequestBody): Call<ResponseBody>

    /**
     * Posts the OfferRideModel through the converter. bookRide, by contrast, sends multipart form
     * parts.
     */
    @POST("share/ride")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun offerRide(@Header("Authorization") header: String, @Body rideOfferModel: OfferRideModel): Call<ResponseBody>

    @GET("ridedetail/{id}")
    @Headers(
        "Accept: application/json",
        "Content-Type: application/json"
    )
    /**
     * history and refer are appended as query parameters. For example, id "5", history 1 and refer
     * 0 give ridedetail/5?history=1&refer=0.
     */
    fun getOfferRideDetails(
        @Header("Authorization") header: String,
        @Path("id") id: String,
        @Query("history") history: Int,
        @Query("refer") refer: Int
    ): Call<ResponseBody>

    @GET("rides")
    @Headers("Accept: application/json")
    fun listOfferRide(@Header("Authorization") header: String): Call<ResponseBody>

    @GET("offer/ride/history")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun listOfferRideHistory(@Header("Authorization") header: String): Call<ResponseBody>

    /**
     * Issues a GET to deleteofferride/{id}. deleteBookCar follows the same pattern with
     * deleteoffercar/{id}.
     */
    @GET("deleteofferride/{id}")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun deleteBookRide(@Header("Authorization") header: String, @Path("id") id: String): Call<ResponseBody>

    @GET("deleteoffercar/{id}")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun deleteBookCar(@Header("Authorization") header: String, @Path("id") id: String): Call<ResponseBody>

    @POST("book/offercar")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun bookCar(@Header("Authorization") header: String, @Body bookCarModel: BookCarModel): Call<ResponseBody>

    @Multipart
    @POST("book/ride")
    @Headers("Accept: application/json")
    fun bookRide(
        @Header("Authorization") header: String,
        @PartMap files: @JvmSuppressWildcards Map<String, RequestBody>
    ): Call<ResponseBody>

    @GET("cancelbookedride/{id}")
    @Headers("Accept: application/json")
    fun cancelRideBooking(@Header("Authorization") header: String, @Path("id") id: String): Call<ResponseBody>

    @GET("cancelbookedcar/{id}")
    @Headers("Accept: application/json")
    fun cancelCarBooking(@Header("Authorization") header: String, @Path("id") id: String): Call<ResponseBody>

    @GET("carbooking/response/{bookingId}/{responseId}")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    /**
     * The reply to a booking is carried in the URL of a GET. For example, booking "9" with
     * response "2" requests carbooking/response/9/2.
     */
    fun responseForCarBooking(
        @Header("Authorization") header: String,
        @Path("bookingId") bookingId: String,
        @Path("responseId") responseId: String
    ): Call<ResponseBody>

    @GET("ridebooking/response/{booking_id}/{response}")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    /**
     * Same URL-based reply as responseForCarBooking, but on the ridebooking path.
     */
    fun responseForRideBooking(
        @Header("Authorization") header: String,
        @Path("booking_id") id: String, @Path("response") resId: String,
    ): Call<ResponseBody>

    @GET("booked/ride/history")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun listBookRideHistory(@Header("Authorization") header: String): Call<ResponseBody>

    @GET("booked/car/history")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun listBookCarHistory(@Header("Authorization") header: String): Call<ResponseBody>

    @GET("offer/car/history")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun listOfferCarHistory(@Header("Authorization") header: String): Call<ResponseBody>

    @GET("rentcar")
    @Headers("Accept: application/json")
    fun listOfferCar(@Header("Authorization") header: String): Call<ResponseBody>

    @Multipart
    @POST("rentcar")
    @Headers("Accept: application/json")
    fun offerYourCar(
        @Header("Authorization") header: String,
        @Part imgs: List<MultipartBody.Part>,
        @Part("body_type") id: RequestBody,
        @Part("gear_type") name: RequestBody,
        @Part("name") cost: RequestBody,
        @Part("rent_per_day") quantity: RequestBody,
        @Part("manufacturer") manufacturer: RequestBody,
        @Part("manufacturer_year") manufacturerYear: RequestBody,
        @Part("registration_number") registrationNo: RequestBody,
        @Part("pickup_location") pickupAddress: RequestBody,
        @Part("pickup_latitude") pickupLatitude: RequestBody,
        @Part("pickup_longitude") pickupLongitude: RequestBody,
        @Part("return_location") returnAddress: RequestBody,
        @Part("return_latitude") returnLatitude: RequestBody,
        @Part("return_longitude") returnLongitude: RequestBody,
        @Part("kilometer_reading") kilometerLimit: RequestBody,
        @Part("city") city: RequestBody,
        @Part("other") registrationNoplateDetails: RequestBody,
        @Part("type") type: RequestBody,
        @Part("confirmation") confirm: RequestBody,
        @Part("is_driver") is_driver: RequestBody
    ): Call<ResponseBody>

    @POST
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun getMoreSearchRide(
        @Url url: String,
        @Header("Authorization") header: String,
        @Body searchRideModel: SearchRideModel
    ): Call<ResponseBody>

    /**
     * Generic paged GET: the whole URL comes from the caller, and only the Authorization header is
     * added.
     */
    @GET
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun getMore(@Url url: String, @Header("Authorization") header: String): Call<ResponseBody>

    @POST("search/car")
    @Headers("Accept: application/json")
    fun searchForCar(@Header("Authorization") header: String, @Body car: SearchCarModel): Call<ResponseBody>

    /**
     * Car counterpart of getMoreSearchRide; it reposts the SearchCarModel to the URL the caller
     * gives.
     */
    @POST
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun getMoreSearchCar(
        @Url url: String,
        @Header("Authorization") header: String,
        @Body carModel: SearchCarModel
    ): Call<ResponseBody>

    /**
     * Same query pattern as getOfferRideDetails. For example, postId "3", history 0 and refer 1
     * give rentcar/3?history=0&refer=1.
     */
    @GET("rentcar/{postId}")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun getOfferCarDetails(
        @Header("Authorization") header: String,
        @Path("postId") id: String,
        @Query("history") history: Int,
        @Query("refer") refer: Int
    ): Call<ResponseBody>

    @GET("mybooked/car")
    @Headers("Accept: application/json")
    fun listBookCar(@Header("Authorization") header: String): Call<ResponseBody>

    @GET("mybooked/ride")
    @Headers("Accept: application/json")
    fun listBookRide(@Header("Authorization") header: String): Call<ResponseBody>

    @GET("mybooked/ride/{id}")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun getBookRideDetails(@Header("Authorization") header: String, @Path("id") id: String): Call<ResponseBody>

    @GET("mybooked/car/{id}")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun getBookCarDetails(@Header("Authorization") header: String, @Path("id") id: String): Call<ResponseBody>

    @POST("search/ride")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun searchForRide(@Header("Authorization") header: String, @Body rideOfferModel: SearchRideModel): Call<ResponseBody>

    @POST("addbank")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun addBank(@Header("Authorization") header: String, @Body bankModel: BankModel): Call<ResponseBody>

    @GET("getbank")
    @Headers("Accept: application/json")
    fun bankDetails(@Header("Authorization") header: String): Call<ResponseBody>

    @GET("cardetails")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun carDetails(@Header("Authorization") header: String): Call<ResponseBody>

    /**
     * oldMedia travels in the query string, not in the multipart body. Retrofit repeats the key
     * once per element, so ["a","b"] adds old_media[]=a&old_media[]=b, and an empty list adds
     * nothing. New images travel as parts, and each text key is sent exactly as spelled in its
     * annotation.
     */
    @Multipart
    @POST("cardetails")
    @Headers("Accept: application/json")
    fun addCarDetails(
        @Header("Authorization") header: String,
        @Part images: List<MultipartBody.Part>,
        @Query("old_media[]") oldMedia: ArrayList<String>,
        @Part("name") name: RequestBody,
        @Part("type") type: RequestBody,
        @Part("company") company: RequestBody,
        @Part("model_year") model_year: RequestBody,
        @Part("color") color: RequestBody,
        @Part("regitration_number") regitration_number: RequestBody
    ): Call<ResponseBody>

    /**
     * updateProfileImage, editProfile and editDrivingLicence all post multipart to the same
     * profile path. Which fields a request touches is decided only by the parts it sends.
     */
    @Multipart
    @POST("profile")
    @Headers("Accept: application/json")
    fun updateProfileImage(
        @Header("Authorization") header: String, @Part file: MultipartBody.Part
    ): Call<ResponseBody>

    @Multipart
    @POST("profile")
    @Headers("Accept: application/json")
    fun editProfile(@Header("Authorization") header: String, @PartMap files: @JvmSuppressWildcards Map<String, RequestBody>): Call<ResponseBody>

    /**
     * Each element of files becomes its own part, sent alongside the driving_licence_expire_date
     * text part. The list is not null-checked, and an empty list leaves only the date part.
     */
    @Multipart
    @POST("profile")
    @Headers("Accept: application/json")
    fun editDrivingLicence(
        @Header("Authorization") header: String,
        @Part files: @JvmSuppressWildcards List<MultipartBody.Part>,
        @Part("driving_licence_expire_date") expireDate: RequestBody
    ): Call<ResponseBody>


    /**
     * Takes the same text parts as offerYourCar, plus the offer id in the path and the kept image
     * references as repeated old_media[] query parameters. Here the parameter bodyType carries
     * body_type, while name and cost are still sent as gear_type and name.
     */
    @Multipart
    @POST("rentcar/{id}")
    @Headers("Accept: application/json")
    fun editOfferYourCar(
        @Header("Authorization") header: String,
        @Part imgs: List<MultipartBody.Part>,
        @Path("id") id: String,
        @Query("old_media[]") oldImageList: ArrayList<String>,
        @Part("body_type") bodyType: RequestBody,
        @Part("gear_type") name: RequestBody,
        @Part("name") cost: RequestBody,
        @Part("rent_per_day") quantity: RequestBody,
        @Part("manufacturer") manufacturer: RequestBody,
        @Part("manufacturer_year") manufacturerYear: RequestBody,
        @Part("registration_number") registrationNo: RequestBody,
        @Part("pickup_location") pickupAddress: RequestBody,
        @Part("pickup_latitude") pickupLatitude: RequestBody,
        @Part("pickup_longitude") pickupLongitude: RequestBody,
        @Part("return_location") returnAddress: RequestBody,
        @Part("return_latitude") returnLatitude: RequestBody,
        @Part("return_longitude") returnLongitude: RequestBody,
        @Part("kilometer_reading") kilometerLimit: RequestBody,
        @Part("city") city: RequestBody,
        @Part("other") registrationNoplateDetails: RequestBody,
        @Part("type") type: RequestBody,
        @Part("confirmation") confirm: RequestBody,
        @Part("is_driver") is_driver: RequestBody
    ): Call<ResponseBody>

    /**
     * The review target comes from type and booking_id in the path. The rating fields come from
     * the map, with one part per entry named by its key.
     */
    @Multipart
    @POST("userrating/{type}/{booking_id}")
    @Headers("Accept: application/json")
    fun giveUserReview(
        @Header("Authorization") header: String, @Path("type") reqType: String,
        @Path("booking_id") booking_id: String, @PartMap files: @JvmSuppressWildcards Map<String, RequestBody>
    ): Call<ResponseBody>

    /**
     * reportCar, reportRide and reportUser share one shape: the target id in the path and a
     * caller-built body sent unchanged.
     */
    @POST("reportcar/{id}")
    @Headers("Accept: application/json")
    fun reportCar(@Header("Authorization") header: String, @Path("id") id: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("reportride/{id}")
    @Headers("Accept: application/json")
    fun reportRide(@Header("Authorization") header: String, @Path("id") id: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("reportuser/{id}")
    @Headers("Accept: application/json")
    fun reportUser(@Header("Authorization") header: String, @Path("id") id: String, @Body body: RequestBody): Call<ResponseBody>

    @GET("notifications")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun getNotifications(@Header("Authorization") header: String): Call<ResponseBody>

    /**
     * Posts a single part whose form name and file name come from how the caller built the
     * MultipartBody.Part.
     */
    @Multipart
    @POST("uploaddata")
    @Headers("Accept: application/json")
    fun uploadImage(
        @Header("Authorization") header: String, @Part imgs: MultipartBody.Part
    ): Call<ResponseBody>

    /**
     * Each string in users becomes its own part named users[] and is converted by the configured
     * converter. For example, ids "1" and "2" produce two parts with the same name.
     */
    @Multipart
    @POST("chat-users")
    @Headers("Accept: application/json")
    fun getChatUserList(@Header("Authorization") header: String, @Part("users[]") users: ArrayList<String>): Call<ResponseBody>

    /**
     * The CallModel is serialized by the converter, whereas initCall sends a RequestBody built by
     * the caller.
     */
    @POST("calling-to")
    @Headers("Accept: application/json")
    fun sendNotification(@Header("Authorization") header: String, @Body mCallModel: CallModel): Call<ResponseBody>

    @POST("init-call")
    @Headers("Accept: application/json")
    fun initCall(@Header("Authorization") header: String, @Body requestBody: RequestBody): Call<ResponseBody>

    @GET("call-logs")
    @Headers("Accept: application/json")
    fun callLogs(@Header("Authorization") header: String): Call<ResponseBody>

    /**
     * A token-only GET issues the account deletion, so the request carries no confirmation body.
     */
    @GET("delete-account")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json"
    )
    fun deleteAccount(@Header("Authorization") header: String): Call<ResponseBody>

    /**
     * The {id} segment is bound to a parameter named type, and its value fills start-call/{id}.
     * endCall binds its value to end-call/{id} the same way.
     */
    @GET("start-call/{id}")
    @Headers("Accept: application/json")
    fun startCall(@Header("Authorization") header: String, @Path("id") type: String): Call<ResponseBody>

    @GET("end-call/{id}")
    @Headers("Accept: application/json")
    fun endCall(@Header("Authorization") header: String, @Path("id") type: String): Call<ResponseBody>

    /**
     * Token-only GET, like profile and callLogs; the outcome is in the raw body the caller reads.
     */
    @GET("auth-payment")
    @Headers("Accept: application/json")
    fun checkAuthPayment(@Header("Authorization") header: String): Call<ResponseBody>
}
