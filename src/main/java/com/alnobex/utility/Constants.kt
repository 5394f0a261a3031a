/*
 * Central holder of app-wide values: server roots, shared date formatters, contact details,
 * storage and payload key strings, chat message and view-type codes, booking codes, notification
 * keys, file-extension sets, storage paths, and one reverse-geocoding helper. Every member lives
 * on a single object, so its initializers run once, on first access. The `var` members, including
 * the call and chat-room fields, are global mutable state that any caller can read or overwrite.
 */
package com.alnobex.utility

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Environment

import java.text.SimpleDateFormat
import java.util.Locale

object Constants {
    var SPLASH_TIME_OUT = 1000
    /**
     * Each server root ends in a slash, so appending a relative path such as URL_PRIVACY_POLICY
     * yields the root followed by privacy-policy.
     */
    var BASE_URL = "http://192.168.1.82/rideapp/public/api/"
    var ROHIT_URL = "http://192.168.1.82/rideapp-dev/public/api/"
    var DEV_URL = "http://dev.devhost.example/rideapp/dev/public/api/"//dev
    var REVIEW_URL = "http://dev.devhost.example/rideapp/review/public/api/"
    var QA_URL = "http://dev.devhost.example/rideapp/qa/public/api/"//qa
    var LIVE_URL = "https://app.rideapp.example/api/"//live
    var AFRICA_LOCAL_URL = "http://192.168.0.113/rideapp/public/api/"
    /**
     * The center parameter holds the literal words latitude and longitude rather than numbers, so
     * a caller has to substitute real coordinates before the map shows a real point.
     */
    var STATIC_MAP = "http://maps.google.com/maps/api/staticmap?center=latitude,longitude&zoom=20&size=400x300&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY"

    /**
     * The API formats write Latin digits whatever the device's locale; the ones for display use the
     * device's default locale. Day-first and year-first API formats differ only in field order, so
     * pick the one the endpoint expects.
     */
    val APIDateTimeFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US)
    /**
     * HH is the 0-23 hour, so 2 pm is written and parsed as 14, unlike the 12-hour display format
     * below.
     */
    val APIDateTimeFormatY = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Has no time fields, so parsing yields midnight of that day in the device's default time
     * zone.
     */
    val APIDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.US)
    /**
     * Gives abbreviated weekday and month names, the day without a leading zero, and no year.
     * Locale.getDefault() is read once when the object initializes, so a later locale change does
     * not reach these formatters.
     */
    val showDateFormat = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
    /**
     * h with a is 12-hour, so 14:05 shows as 2:05 PM in an English locale.
     */
    val showTimeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
    var SUPPORT_EMAIL = "support@rideapp.example"
    var CONTACT_EMAIL = "info@rideapp.example"
    var LAND_LINE_PHONE = "+0100000001"
    var SUPPORT_PHONE = "+0100000002"
    var SUPPORT_CHAT_PHONE = "+0100000003"
    var URL_PRIVACY_POLICY = "privacy-policy"
    var URL_TERM_AND_CONDITION = "terms-of-use"
    var URL_ABOUT_US = "about-us"
    /**
     * If passed to FileProvider.getUriForFile, this must equal the authority declared for the
     * provider in the manifest.
     */
    val FILE_PROVIDER = "com.alnobex.provider"

    /**
     * The string values are what gets matched, not the Kotlin names. Changing a value stops reads
     * of data saved under the old key, and BASEURL's value differs from its name.
     */
    val BASEURL = "BASE_URL"
    val ID = "id"
    val EMAIL = "email"
    val FIRST_NAME = "first_name"
    val LAST_NAME = "last_name"
    val GENDER = "gender"
    val DEVICE = "device"
    val DOB = "user_dob"
    val PHONE_CODE = "phone_code"
    val PHONE = "phone"
    val PROFILE_PIC = "profile_pic"
    val COUNTRY_CODE = "country_code"
    val COUNTRY_NAME = "country_name"
    val COUNTRY_ISO = "country_iso"
    val CURRENCY_CODE = "currency_code"
    val CURRENCY_NAME = "currency_name"
    /**
     * The stored key is spelled exactly currecy_symbol, so use this val rather than retyping the
     * string.
     */
    val CURRENCY_SYMBOL = "currecy_symbol"
    val CURRENCY_ID = "currency_id"
    val USERNAME = "username"
    val LAST_LOGIN = "user_last_login"
    val CREATED_AT = "created_at"
    val UPDATED_AT = "updated_at"
    val AGE = "age"
    val PROFILE_PICTURE = "profile_picture"
    val ACCESS_TOKEN = "accessToken"
    val LOGIN = "LOGIN"
    val FINGERLOCK = "fingerLock"
    val DRIVING_VERIFIED = "driving_verified"
    val EMAIL_VERIFIED = "email_verified"
    val LIVE_LOCATION = "live_location"
    val BIO = "bio"
    val LOCATION = "location"
    val LATITUDE = "latitude"
    val LONGITUDE = "longitude"
    val TIME = "time"
    val MANAGE_PAYMENT = "manage_payment"
    val walletBalance = "wallet_balance"
    val rating = "rating"
    // Keys for PrefManager.getString(): the same entries the profile setters write.
    val KEY_CUSTOMER_ID = ID
    val KEY_CUSTOMER_NAME = FIRST_NAME


    val EMAIL_ALNOBEX = "@rideapp.example"
    val PAYMENT_SUCCESS = "paymentsuccess"
    val PAYMENT_FAIL = "paymentfail"
    val DEVICE_ANDROID = "Android"

    /**
     * Null means no room is set. Any screen can overwrite these fields, so the last writer wins.
     */
    var CHAT_ROOM_ID :String? = null
    var callingRoomID :String? = null
    /**
     * Declared nullable though it starts false, so tests need a form such as == true to treat null
     * as false.
     */
    var isVideoCall :Boolean?=false

    /**
     * Request codes returned to the same onActivityResult must be distinct to tell the results
     * apart.
     */
    val IMAGE_REQUEST_CODE = 1000
    val REQUEST_CODE_PAYMENT = 8888
    val REQUEST_CODE_REFRESH = 9999

    val TYPING_TIMER_LENGTH = 600
    //CHAT MESSAGE TYPE
    val MESSAGE_TYPE_TEXT = 1
    /**
     * Message types run from 1 to 11, and the view types below start at 101, so the two ranges
     * never overlap. The pairs follow no formula: text 1 maps to 101/102, but document 9 maps to
     * 109/110 and contact 8 to 111/112. Voice note 5 has no pair of its own.
     */
    val MESSAGE_TYPE_IMAGE = 2
    val MESSAGE_TYPE_VIDEO = 3
    val MESSAGE_TYPE_AUDIO = 4
    val MESSAGE_TYPE_VOICE_NOTE = 5
    val MESSAGE_TYPE_CURRENT_LOCATION = 6
    val MESSAGE_TYPE_LIVE_LOCATION = 7
    val MESSAGE_TYPE_CONTACT = 8
    val MESSAGE_TYPE_DOCUMENT = 9
    val MESSAGE_TYPE_ALERT = 10
    val MESSAGE_TYPE_REPLY = 11
    val CHAT_TYPE_TEXT_LEFT = 101
    val CHAT_TYPE_TEXT_RIGHT = 102
    val CHAT_TYPE_IMAGE_LEFT = 103
    val CHAT_TYPE_IMAGE_RIGHT = 104
    val CHAT_TYPE_VIDEO_LEFT = 105
    val CHAT_TYPE_VIDEO_RIGHT = 106
    val CHAT_TYPE_AUDIO_LEFT = 107
    val CHAT_TYPE_AUDIO_RIGHT = 108
    val CHAT_TYPE_DOCUMENT_LEFT = 109
    val CHAT_TYPE_DOCUMENT_RIGHT = 110
    val CHAT_TYPE_CONTACT_LEFT = 111
    val CHAT_TYPE_CONTACT_RIGHT = 112
    val CHAT_TYPE_LOCATION_CURRENT_LEFT = 113
    val CHAT_TYPE_LOCATION_CURRENT_RIGHT = 114
    val CHAT_TYPE_LOCATION_LIVE_LEFT = 115
    val CHAT_TYPE_LOCATION_LIVE_RIGHT = 116
    val CHAT_TYPE_REPLY_LEFT = 117
    val CHAT_TYPE_REPLY_RIGHT = 118
    val CHAT_TYPE_ALERT = 119

    val FIRE_USER = "Users"
    val FIRE_CHAT = "Chats"
    val FIRE_NOTIFY = "notifications"
    /**
     * These codes are strings, so a comparison against "01" or the Int 1 will not match.
     */
    val BOOKED_CAR_TYPE = "1"
    val BOOKED_RIDE_TYPE = "2"
    val AUTH_PAYMENT_TYPE = "3"
    val ADD_MONEY_TYPE = "4"
    /**
     * Numeric order does not follow the lifecycle: running is 6, after completed at 5.
     */
    val BOOKED_CAR_STATUS_PENDING = "0"
    val BOOKED_CAR_STATUS_APPROVED = "1"
    val BOOKED_CAR_STATUS_REJECT = "2"
    val BOOKED_CAR_STATUS_CANCEL = "3"
    val BOOKED_CAR_STATUS_BOOKED = "4"
    val BOOKED_CAR_STATUS_COMPLETED = "5"
    val BOOKED_CAR_STATUS_RUNNING = "6"
    /**
     * Posting a notification with an ID already shown replaces that notification, so these IDs
     * stay distinct.
     */
    var PUSH_NOTIFICATION = 1
    var NOTIFICATION_ID = 2
    var NOTIFICATION_ID_BIG_IMAGE = 3
    val MIN_AMOUNT = 10
    val MAX_AMOUNT = 2000
    val MIN_SEATS = 1
    val MAX_SEATS = 72

    //List
    val OFFER_CAR = "offer_car"
    val BOOK_CAR = "book_car"
    val OFFER_RIDE = "offer_ride"
    val BOOK_RIDE = "book_ride"
    val OFFER_CAR_HISTOTY = "offer_car_history"
    val BOOK_CAR_HISTOTY = "book_car_history"
    val OFFER_RIDE_HISTOTY = "offer_ride_history"
    val BOOK_RIDE_HISTOTY = "book_ride_history"
    val SEARCH_CAR = "search_car"
    val SEARCH_RIDE = "search_ride"
    val MESSAGE = "message"
    val STATUS = "status"
    val RESPONSE = "response"
    val LOGOUT = "logout"
    val NEXT_PAGE = "next_page_url"

    /**
     * Several keys repeat other values, e.g. NOTIFI_ID and ID are both id. Being vars, reassigning
     * one changes the key for every reader.
     */
    var NOTIFI_ID = "id"
    var NOTIFI_USERID = "user_id"
    var NOTIFI_MODEL = "model"
    var NOTIFI_BOOK_CAR_MODEL = "BookCarModel"
    var NOTIFI_BOOK_RIDE_MODEL = "BookRideModel"
    var NOTIFI_BOOK_RIDE_LIST = "BookRideList"
    var NOTIFI_BOOK_CAR_LIST = "BookCarList"
    var NOTIFI_TYPE = "type"
    var NOTIFI_DATA = "data"
    var NOTIFI_BOOK = "isBooked"
    var NOTIFI_SHARE = "isShare"
    var NOTIFI_HISTORY = "isHistory"
    var NOTIFI_TITLE = "title"
    var NOTIFI_URL = "url"
    var NOTIFI_PATH = "path"
    var NOTIFI_BUNDLE = "value"
    var NOTIFI_MESSAGE = "Message"
    var NOTIFI_BOOK_CAR = "BookCar"
    var NOTIFI_WALLET = "Wallet"
    var NOTIFI_BULK = "Bulk"
    var NOTIFI_BOOK_CAR_ID = "rentcar_id"
    var NOTIFI_BOOKING_ID = "booking_id"
    var NOTIFI_BOOK_RIDE = "BookRide"
    var NOTIFI_SHARE_RIDE = "ShareRide"
    var NOTIFI_SHARE_CAR = "ShareCar"
    var NOTIFI_BOOK_CAR_REQUEST = "BookCarRequest"
    var NOTIFI_BOOK_RIDE_REQUEST = "BookRideRequest"
    var NOTIFI_BOOK_RIDE_ID = "ride_id"
    var NOTIFI_BOOK_REQUEST = "bookRequest"
    var NOTIFI_REJECT_BOOK_CAR_REQUEST = "rejectBookCar"
    var NOTIFI_ACCEPT_BOOK_CAR_REQUEST = "AcceptBookCar"
    var NOTIFI_REJECT_BOOK_RIDE_REQUEST = "rejectBookRide"
    var NOTIFI_ACCEPT_BOOK_RIDE_REQUEST = "AcceptBookRide"
    var NOTIFI_LOCATION_SHARE = "location_share"
    var NOTIFI_SHARE_LIVE = "location_share_live"
    var NOTIFI_CALL = "voice_video_call"
    var NOTIFI_PROFILE_UPDATE = "profile_update"
    var NOTIFI_BOOK_CAR_CANCEL = "refersh_booked_car_UI"
    var NOTIFI_NEW_PIN = "new_pin"
    var NOTIFI_CREATE_GROUP = "create_group"
    var NOTIFI_USER_LIST = "fireuser_list"
    var NOTIFI_REMOVE_USER = "notify_remove_user"
    var NOTIFI_FOR_AUTH = "notify_for_auth"
    var NOTIFI_GROUP_LEFT = "notify_group_left"
    var NOTIFI_SPLASH = "notify_splash"
    var NOTIFI_CURRENCY = "notify_currency"
    var NOTIFI_AMOUNT = "notify_amount"

    val FIREBASE_USER_ID = "firebase_user_id"
    val CHAT_USER_LIST = "chat_users_list"
    val PHONE_CONTACT = "phone_contact"
    val AUTH_PAYMENT = "auth_payment"
    /**
     * These are prefixes: FIRE_USER_ID followed by 42 gives user_42, keeping user and group keys
     * apart.
     */
    val FIRE_USER_ID = "user_"
    val FIRE_GROUP_ID = "group_"
    var NOTIFI_FIREUSER_ID = "firebase_userid"
    var NOTIFI_FIREGROUP_ID = "firebase_groupid"
    val FIRE_MSG_PRIVATE = "PrivateMessages"
    val FIRE_MSG_GROUP = "GroupMessages"
    val FIRE_RECENT_CHAT = "recent_chats"
    val FIRE_BLOCK = "block"
    val FIRE_MESSAGE = "Message"
    val FIRE_ONLINE = "online"
    val FIRE_FCM_TOKE = "fcm_token"
    val FIRE_LAST_SEEN = "last_seen"
    val FIRE_TYPING = "typing"
    val FIRE_GROUPS = "Groups"
    val FIRE_GROUP_NAME = "group_name"
    val FIRE_GROUP_DESCRIPTION = "group_description"
    val FIRE_GROUP_IMAGE = "group_image"
    val FIRE_GROUP_MEMBER = "members"
    val FIRE_LAST_MESSAGE = "last_message"
    val FIRE_FIRST_MESSAGE = "first_message"
    val FIRE_GROUP_ADMIN = "group_admin"
    val FIRE_GROUP_STATUS = "status"
    val FIRE_LOCATION = "location"
    val FIRE_LOCATION_RUNNING = "running"
    val FIRE_MESSAGE_SEEN = "seen"
    val FIRE_MESSAGE_DELETE_FOR_ME = "delete"
    val FIRE_MESSAGE_DELETE_FOR_EVERYONE = "deleteForEveryone"

    /**
     * Lookups are case-sensitive: .mp4 and .MP4 both match, but .mov and .JPG do not. The sets are
     * mutable and shared by all callers.
     */
    var VIDEO_SUPPORTED_FILE = hashSetOf<String>(".avi", ".mkv", ".3gp", ".m4v", ".mp4", ".MP4",".MOV")
    var IMAGE_SUPPORTED_FILE = hashSetOf<String>(".jpg", ".jpeg", ".gif", ".png")
    var AUDIO_SUPPORTED_FILE = hashSetOf<String>(".mp3")

    //LOCATIONS
    var tempImageLocation = "${Environment.getExternalStorageDirectory()}" + "/AlnoBex/Images"
    var fileLocation = "${Environment.getExternalStorageDirectory()}" + "/AlnoBex/Chat"
    var audioFileLocation = "${Environment.getExternalStorageDirectory()}" + "/AlnoBex/Chat/audios"

    /**
     * Asks for at most one address in the default locale. The result is null when getFromLocation
     * throws (an IOException with no network, or IllegalArgumentException for out-of-range
     * coordinates) or returns null. It is an empty list when nothing matches, so check both cases.
     * This overload does a blocking lookup, so call it off the main thread.
     */
    fun getAddressesFromGeoCoder(context: Context, latitude: Double, longitude: Double): ArrayList<Address>? {
        val geocoder = Geocoder(context, Locale.getDefault())
        var addresses: ArrayList<Address>? = null
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1)?.let { ArrayList(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return addresses
    }
}
