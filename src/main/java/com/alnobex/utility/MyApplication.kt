/*
 * Sets up process-wide services when the app starts and exposes them to the rest of the app.
 * onCreate runs in a fixed order: it publishes itself as the static instance, starts Firebase,
 * Crashlytics and Places, and registers for process lifecycle events. It then loads four fonts,
 * opens the "userPref" preferences, and starts the chat manager and RTC engine, logging and
 * swallowing their failures. Next it reads engine settings from a second preference store, and
 * finally builds the Retrofit ApiService, whose base URL comes from PrefManager. The RTC engine,
 * config, event handler and stats manager live in the companion object and are reached through
 * accessor methods. A worker thread is created lazily and torn down under the instance lock.
 */
package com.alnobex.utility

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.ConnectivityManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.alnobex.R
import com.alnobex.activities.FingerprintActivity
import com.alnobex.activities.videoCall.openlive.model.WorkerThread
import com.alnobex.activities.videoCall.rtm.ChatManager
import com.alnobex.activities.voiceCall.model.CurrentUserSettings
import com.alnobex.api.ApiService
import com.alnobex.api.CustomInterceptor
import com.alnobex.openlive.activities.rtc.AgoraEventHandler
import com.alnobex.openlive.activities.rtc.EngineConfig
import com.alnobex.openlive.activities.stats.StatsManager
import com.alnobex.openlive.activities.utils.FileUtil
import com.crashlytics.android.Crashlytics
import com.google.android.libraries.places.api.Places
import com.google.firebase.FirebaseApp
import com.google.gson.GsonBuilder

import io.agora.rtc.RtcEngine
import io.fabric.sdk.android.Fabric

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class MyApplication : Application(), LifecycleObserver {


    /**
     * Set only in onCreate's first try block; getChatManager reads it.
     */
    private lateinit var mChatManager: ChatManager

    private val mAudioSettings = CurrentUserSettings()
    /**
     * Null until initWorkerThread runs; only the three synchronized methods below touch it, so
     * they share the instance monitor.
     */
    private var mWorkerThread: WorkerThread? = null


    /**
     * Built lazily by getPrefManager from sharedPreferences and editor, so onCreate must have
     * opened those first.
     */
    private var mPrefManager: PrefManager? = null
    // Property form of getPrefManager(); its JVM getter is renamed so the two do not clash.
    val prefManager: PrefManager
        @JvmName("prefManagerProperty") get() = getPrefManager()
    /**
     * Opened in onCreate with mode 0 (MODE_PRIVATE).
     */
    lateinit var sharedPreferences: SharedPreferences
        private set
    /**
     * A single editor taken once from sharedPreferences and handed to PrefManager.
     */
    lateinit var editor: SharedPreferences.Editor
        private set
    // The JVM setter is renamed so setFirstTime() below can be called from Kotlin too.
    @set:JvmName("assignFirstTime")
    var isFirstTime = true
    var fontRobotoBold: Typeface? = null
    var fontRobotoLight: Typeface? = null
    var fontRobotoMedium: Typeface? = null
    var fontRobotoRegular: Typeface? = null
    var currentActivity: Activity? = null


    /**
     * Assigned at the end of onCreate by createNewApiService.
     */
    lateinit var apiService: ApiService

    companion object {

        // Readable everywhere; set only in onCreate. The JVM getter is renamed so
        // getMAppInstance() below keeps its name for Java callers.
        @get:JvmName("mAppInstanceProperty")
        lateinit var mAppInstance: MyApplication
            private set

        private fun setMAppInstance(value: MyApplication) {
            mAppInstance = value
        }

        fun getMAppInstance(): MyApplication {
            return mAppInstance
        }

        /**
         * Stays null if RtcEngine.create throws, which is why rtcEngine() returns a nullable
         * value.
         */
        private var mRtcEngine: RtcEngine? = null
        private val mGlobalConfig = EngineConfig()
        /**
         * Passed to RtcEngine.create as its event handler; screens subscribe through
         * registerEventHandler and removeEventHandler.
         */
        private val mHandler = AgoraEventHandler()
        private val mStatsManager = StatsManager()


    }




    override fun onCreate() {
        super.onCreate()
        // Must come first: Firebase init, ChatManager and createNewApiService all read
        // mAppInstance.
        mAppInstance = this


        FirebaseApp.initializeApp(mAppInstance)

        Fabric.with(this, Crashlytics())
        // Routes process-wide ON_START and ON_STOP to onAppForegrounded and onAppBackgrounded.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)


        // The guard keeps Places from being initialized a second time.
        if (!Places.isInitialized()) {
            Places.initialize(applicationContext, getString(R.string.map_api_key))
        }

        /**
         *
         * Fonts
         *
         *
         */
        fontRobotoBold =
            Typeface.createFromAsset(getAssets(), "Roboto-Bold_0.ttf")

        fontRobotoLight =
            Typeface.createFromAsset(getAssets(), "Roboto-Light_0.ttf")


        fontRobotoMedium =
            Typeface.createFromAsset(getAssets(), "Roboto-Medium_0.ttf")

        fontRobotoRegular =
            Typeface.createFromAsset(getAssets(), "Roboto-Regular_0.ttf")

        sharedPreferences = getSharedPreferences("userPref", 0)
        editor = sharedPreferences.edit()

        // A failure here is only logged, so startup goes on to the RTC engine.
        try {
            // Initializes the RTM message manager
            mChatManager = ChatManager(mAppInstance)
            mChatManager.init()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            // mHandler receives every engine callback and forwards it to the registered handlers.
            mRtcEngine = RtcEngine.create(applicationContext, getString(R.string.private_app_id), mHandler)


            mRtcEngine!!.setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)

            mRtcEngine!!.enableVideo()

            mRtcEngine!!.setLogFile(FileUtil.initializeLogFile(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The API service is built last because its base URL is read through PrefManager, which
        // needs sharedPreferences.
        initConfig()
        createNewApiService()

    }

    private fun initConfig() {
        val pref = com.alnobex.openlive.activities.utils.PrefManager.getPreferences(applicationContext)
        // With nothing stored, the dimension index is 2 and stats are off; the same flag drives
        // both the config and the stats manager.
        mGlobalConfig.setVideoDimenIndex(pref.getInt("pref_profile_index", 2))
        val showStats = pref.getBoolean("pref_enable_stats", false)
        mGlobalConfig.setIfShowVideoStats(showStats)
        mStatsManager.enableStats(showStats)
    }

    fun engineConfig(): EngineConfig {
        return mGlobalConfig
    }

    fun rtcEngine(): RtcEngine? {
        return mRtcEngine
    }

    fun statsManager(): StatsManager {
        return mStatsManager
    }

    fun registerEventHandler(handler: com.alnobex.openlive.activities.rtc.EventHandler) {
        mHandler.addHandler(handler)
    }

    fun removeEventHandler(handler: com.alnobex.openlive.activities.rtc.EventHandler) {
        mHandler.removeHandler(handler)
    }



    override fun onTerminate() {
        super.onTerminate()
        // Destroys the engine created in onCreate; Android only calls onTerminate in emulated
        // process environments.
        RtcEngine.destroy()
    }

    fun getPrefManager(): PrefManager {
        if (mPrefManager == null) {
            mPrefManager = PrefManager(sharedPreferences, editor)
        }
        return mPrefManager!!
    }

    fun setFirstTime(value: Boolean) {
        isFirstTime = value
    }

    val firebaseUserId: String
        get() = if (getPrefManager().firebaseUserId != null) {
            getPrefManager().firebaseUserId!!
        } else {
            ""
        }

    private fun getAppVersion(): String {
        // Kept as the result when the package lookup throws.
        var version = "2.0"
        try {
            val pInfo = this.packageManager.getPackageInfo(this.packageName, 0)

            version = pInfo.versionName


            return version

        } catch (e: Exception) {
            e.printStackTrace()

        }

        return version
    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // True only when an active network exists and is connected or connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }


    private fun createNewApiService() {


        // All three timeouts are five minutes, and a pool with zero idle connections keeps none
        // for reuse; every request gets the device language and app version through the
        // interceptor.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .connectionPool(ConnectionPool(0, 5 * 60 * 1000L, TimeUnit.SECONDS))
            .addInterceptor(
                CustomInterceptor(
                    Locale.getDefault().language,
                    getAppVersion()
                )
            )
            .build()

        val apiAdapter = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(mAppInstance.getPrefManager().baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .build()
        apiService = apiAdapter.create(ApiService::class.java)
    }

    @Synchronized
    fun initWorkerThread() {
        // Calling this again does nothing; the first call blocks the caller until the thread
        // reports ready.
        if (mWorkerThread == null) {
            mWorkerThread = WorkerThread(applicationContext)
            mWorkerThread!!.start()
            mWorkerThread!!.waitForReady()
        }
    }

    @Synchronized
    fun getWorkerThread(): WorkerThread? {
        return mWorkerThread
    }

    @Synchronized
    fun deInitWorkerThread() {
        // Requires a prior initWorkerThread. It asks the thread to exit, waits for it with join,
        // and then clears the field so that a later init starts a new thread.
        mWorkerThread!!.exit()
        try {
            mWorkerThread!!.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        mWorkerThread = null
    }



    fun getChatManager(): ChatManager {
        return mChatManager
    }

    fun getMAudioSettings(): CurrentUserSettings{
        return mAudioSettings
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        // Runs when the whole app leaves the foreground and marks the user offline in Firebase.
        FireHelper(this, null).setFirebaseOnline(false)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        FireHelper(this, null).setFirebaseOnline(true)

        // Skipped on the first start after launch. Later returns from the background show the
        // fingerprint screen when finger lock is on; NEW_TASK is needed because the start comes
        // from the application context.
        if (mAppInstance.getPrefManager().fingerLock && !isFirstTime) {
            val i = Intent(this, FingerprintActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }

        // Cleared after the first foreground event, so only later starts can trigger the
        // fingerprint check.
        isFirstTime = false
    }
}
