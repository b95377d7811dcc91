/*
 * Runs a push-notification client as one singleton: setup stores the context and config, watches
 * connectivity, sends stored events from a Room database, optionally registers the device, and
 * loads notification categories. Every server call is a JSON event built by one of the get…Event
 * builders and posted through NetworkClient to /event, or to /events for a stored batch. The
 * device id kept in SharedPreferences gates most calls through hasDeviceId, which copies it into
 * deviceID before running the yes branch; without an id, most calls fall back to registerDevice.
 * Database reads started here run on one single-thread executor. setup must run before any other
 * call, because config and applicationContext are lateinit.
 */
package cx.d1.pushsdk.infra

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.provider.Settings
import android.util.Log

import androidx.room.Room

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import cx.d1.pushsdk.data.repository.D1PushSdkRepository
import cx.d1.pushsdk.domain.GetCategoriesUseCase
import cx.d1.pushsdk.exceptions.D1PushSdkInvalidDeviceIdException
import cx.d1.pushsdk.helper.APP_VERSION
import cx.d1.pushsdk.helper.MODEL
import cx.d1.pushsdk.helper.OS_VERSION
import cx.d1.pushsdk.helper.PLATFORM
import cx.d1.pushsdk.helper.PUSH_ENABLED
import cx.d1.pushsdk.helper.RequirementResult
import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.infra.model.D1PushSdkEvent
import cx.d1.pushsdk.infra.model.D1PushSdkModel
import cx.d1.pushsdk.local.database.D1PushSdkDatabase
import cx.d1.pushsdk.local.entity.Category
import cx.d1.pushsdk.network.NetworkClient

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

object D1PushSdk {

    /**
     * Filled only by hasDeviceId (from preferences) or saveDeviceId. The event builders read it
     * directly, so they must run after one of those has set it, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var deviceID: String

    /**
     * Set by setup. The preferences, the database builder, the connectivity manager and every
     * event builder read it.
     */
    internal lateinit var applicationContext: Context

    /**
     * Built on first access through d1PushSdkDatabase, so applicationContext must already be set;
     * Kotlin's default lazy is synchronized, so only one instance is created.
     */
    private val database by lazy {
        buildDatabase()
    }

    /**
     * Null until the first network callback, then true or false from onAvailable or onLost. The
     * offline error log checks == false, so null never counts as offline.
     */
    internal var hasInternet: Boolean? = null

    internal lateinit var config: D1PushSdkConfig

    /**
     * Cached Firebase token. Once fetchToken has stored one, getToken answers from this cache
     * without contacting Firebase.
     */
    private var internalToken: String? = null

    /**
     * A single slot: a later setOnInteraction replaces the earlier listener rather than adding to
     * it.
     */
    internal var interactionListener: InteractionListener? = null

    /**
     * A single slot, replaced by each setOnSdkIntegration call.
     */
    internal var sdkListener: InteractionListener? = null

    /**
     * Becomes true only after every step of setup has returned, so checkRequirements reports
     * SETUP_REQUIRED until then, and also if a step throws.
     */
    private var initialized = false

    // One background thread for the database reads, however often setup, reconnection and pushes run.
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Created eagerly with its own repository the first time the object is touched, before setup
     * has run.
     */
    private val getCategoriesUseCase = GetCategoriesUseCase(
        repository = D1PushSdkRepository()
    )



    /**
     * config and applicationContext are assigned first because start, getCategories and the
     * network callback all read them.
     */
    fun setup(applicationContext: Context, config: D1PushSdkConfig) {
        D1PushSdk.config = config
        D1PushSdk.applicationContext = applicationContext
        start()
        getCategories()
        setOfflineCapture()
        initialized = true
    }


    /**
     * Logs global network errors only while the last callback reported the network lost and
     * logging is enabled.
     */
    private fun setOfflineCapture() {
        NetworkClient.setOnGlobalError { _, _, error ->
            if (hasInternet == false && config.logEnabled) {
                Log.v("Erro:", error.toString())
            }
        }
    }


    /**
     * Missing extras make the chain null, which isNullOrBlank treats as blank, so the result is
     * false rather than an exception.
     */
    fun isD1Message(message: RemoteMessage): Boolean {
        return !message.toIntent().extras?.getString("_d1_mid").isNullOrBlank()
    }

    fun setOnInteraction(listener: InteractionListener) {
        interactionListener = listener
    }

    fun setOnSdkIntegration(listener: InteractionListener) {
        sdkListener = listener
    }

    /**
     * Fetches categories from version 1 only when the table is empty; stored categories are left
     * as they are otherwise.
     */
    private fun getCategories() {
        executor.execute {
            val category = d1PushSdkDatabase.categoryDao().getCategory()
            if (category.isNullOrEmpty()) {
                getCategoriesAndSave(1L)
            }
        }
    }

    /**
     * Reads on the calling thread; Room's default builder rejects queries on the main thread, so
     * callers must already be on a background thread. Only the first row is used.
     */
    internal fun getCategoriesFromDatabase(): Category? =
        d1PushSdkDatabase.categoryDao().getCategory().firstOrNull()


    internal fun getCategoriesWhenReceiveNotification(versionFromNotification: Long? = null) {
        executor.execute {
            val category = getCategoriesFromDatabase()
            val versionFromDB = category?.version ?: 0L
            // A refetch happens only when the notification's version is strictly newer. With
            // stored 3 and notification 5 it refetches; with notification 3 or null (read as 0) it
            // does nothing. An empty table reads as 0, so any positive version refetches.
            // The stored categories are replaced only once the fetch answers.
            if ((versionFromNotification ?: 0L) > versionFromDB) {
                getCategoriesAndSave(versionFromNotification ?: 0L)
            }
        }
    }

    /**
     * Runs the use case for the given version; the table is rewritten only inside the success
     * callback, so a failed fetch keeps the old row.
     */
    private fun getCategoriesAndSave(version: Long) {

        getCategoriesUseCase.invoke(
            version
        ) { categories ->
            if (config.logEnabled) {
                Log.v(
                    "Categories",
                    "Categorias atualizadas com sucesso: Versão Online:${categories.version}"
                )
            }
            // Remove then save keeps at most one category row. The stored version is the server's
            // answer parsed as a number, with null or non-numeric text becoming 0. Items are
            // trimmed and joined, so [" a", "b "] becomes "a,b".
            categories.run {
                if (config.logEnabled) Log.v("CategoriesLocal", this.toString())

                d1PushSdkDatabase.categoryDao().apply {
                    remove()
                    save(
                        Category(
                            version = this@run.version?.toLongOrNull() ?: 0,
                            items = this@run.items.joinToString(",") { it.trim() }
                        )
                    )
                }
            }
        }

    }

    /**
     * The network monitor is registered first, so the reconnection callback is active before the
     * events are sent and before registration. updateDevice runs only when an id is already
     * stored.
     */
    private fun start() {
        registerMonitorNetwork()
        getCategories()
        getEvents()
        autoRegister()
        hasDeviceId(yes = {
            updateDevice()
        })
    }

    /**
     * Reads the stored events on the executor and sends them as one batch only when there is at
     * least one.
     */
    private fun getEvents() {
        executor.execute {
            d1PushSdkDatabase.eventDao().getEvents().run {
                if (this.isNotEmpty()) {
                    sendVariousEvents(this.map { it.event })
                }
            }
        }
    }

    /**
     * Answers from the cache when a token is held; otherwise fetchToken decides whether the
     * callback is ever invoked.
     */
    fun getToken(callback: ((String?) -> Unit)? = null) {
        if (internalToken == null) {
            fetchToken(callback)
        } else {
            callback?.invoke(internalToken)
        }
    }

    /**
     * The try only covers synchronous failures; exceptions thrown later inside the Firebase
     * completion listener are not caught here.
     */
    fun fetchToken(callback: ((String?) -> Unit)? = null) {
        try {

            hasDeviceId(
                yes = {
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // A null result skips everything, including the callback.
                            task.result?.run {
                                internalToken = this
                                // Posts a pushtoken event with pushEnabled true and no user
                                // fields.
                                registerPushToken(this)
                                if (config.logEnabled)
                                    Log.v("Token", this)
                                callback?.invoke(this)
                            }
                        } else {
                            Log.e("D1PushSDK", "Firebase configuration error", task.exception)

                        }
                    }
                },
                no = {
                    Log.w("D1PushSDK", "Device not registered")
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Without a stored id the token is still cached and passed to
                            // registerPushToken, whose no branch calls registerDevice; the
                            // callback is never invoked on this path.
                            task.result?.run {
                                internalToken = this
                                registerPushToken(this)
                            }
                        } else {
                            Log.e("D1PushSDK", "Firebase configuration error", task.exception)
                        }
                    }
                }
            )
        } catch (e: Exception) {
            if (config.logEnabled) {
                Log.v("Crtitical Error:", e.stackTraceToString())
            }
        }
    }

    /**
     * Acts only with config.autoRegister set and no stored id. registerDevice saves the ANDROID_ID
     * first, so the following fetchToken finds an id and takes its yes branch.
     */
    private fun autoRegister() {
        if (config.autoRegister) {
            hasDeviceId(
                no = {
                    registerDevice()
                    fetchToken()
                }
            )
        }
    }

    /**
     * A blank id raises D1PushSdkInvalidDeviceIdException instead of posting a register event.
     */
    private fun registerDeviceRequest() {
        if (getDeviceId().isNotBlank()) {
            NetworkClient.post(
                urlPath = "/event",
                jsonRequest = gson.toJson(getRegisterDeviceEvent())
            )
        } else {
            throw D1PushSdkInvalidDeviceIdException()
        }
    }

    /**
     * Saves only when no id is stored yet. With "old" stored, registerDevice("new") keeps "old":
     * hasDeviceId loads "old" into deviceID and the register event carries "old". New ids are
     * trimmed, so " abc " is stored as "abc".
     */
    private fun saveDeviceId(deviceID: String) {
        hasDeviceId(no = {
            this.deviceID = deviceID.trim()
            getPreferences().edit().putString("_d1_device_id", getDeviceId()).apply()
        })
    }

    // Runs yes when a device id is stored in the preferences (and loads it), otherwise no
    private fun hasDeviceId(
        yes: (() -> Unit)? = null,
        no: (() -> Unit)? = null
    ) {
        // deviceID is loaded from preferences even when no yes lambda is passed, which
        // saveDeviceId relies on.
        getPreferences().run {
            // Inside apply, this is the nullable stored string, so blank and missing ids both take
            // the no branch.
            getString("_d1_device_id", null).apply {
                if (!isNullOrBlank()) {
                    if (config.logEnabled) {
                        Log.d("D1PushSDK", this)
                    }
                    deviceID = this
                    yes?.invoke()
                } else {
                    no?.invoke()
                }
            }
        }
    }

    /**
     * Reuses the stored id when one exists; otherwise it falls back to the platform's ANDROID_ID.
     */
    fun registerDevice() {
        hasDeviceId(
            yes = {
                registerDevice(deviceID)
            },
            no = {
                registerDevice(
                    Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                )
            }
        )
    }

    /**
     * Saving comes before the request because registerDeviceRequest reads deviceID, which
     * saveDeviceId sets.
     */
    fun registerDevice(deviceID: String) {
        saveDeviceId(deviceID)
        registerDeviceRequest()
    }

    fun registerPushToken() {
        fetchToken()
    }

    /**
     * The unnamed fourth argument fills getRegisterPushTokenEvent's userHash, and the unnamed
     * second lambda is hasDeviceId's no branch. Without a stored id, only registration happens and
     * no token event is sent.
     */
    fun registerPushToken(token: String, userId: String? = null, userHash: String? = null) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    urlPath = "/event",
                    jsonRequest = gson.toJson(
                        getRegisterPushTokenEvent(
                            token = token,
                            pushEnabled = true,
                            userId = userId,
                            userHash
                        )
                    )
                )
            },
            {
                registerDevice()
            }
        )

    }

    /**
     * Sends a pushtoken event with an empty token and pushEnabled false; without a stored id it
     * only registers.
     */
    fun disableNotification(userId: String? = null, userHash: String? = null) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    urlPath = "/event",
                    jsonRequest = gson.toJson(
                        getRegisterPushTokenEvent(
                            token = "",
                            pushEnabled = false,
                            userId = userId,
                            userHash = userHash
                        )
                    )
                )
            },
            {
                registerDevice()
            }
        )
    }


    /**
     * Sends a useradd event with the optional data map. Without a stored id it registers the
     * device instead, and the link is not sent or stored.
     */
    fun linkUser(identifier: String, userHash: String? = null, data: Map<String, String>? = null) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    urlPath = "/event",
                    jsonRequest = getLinkUserEvent(
                        userId = identifier,
                        userHash = userHash,
                        data = data
                    ).run {
                        gson.toJson(this)
                    }
                )

            },
            no = {
                registerDevice()
            }
        )
    }


    /**
     * Sends a userdel event; without a stored id it only registers the device.
     */
    fun unlinkUser(userId: String, userHash: String? = null) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    urlPath = "/event",
                    jsonRequest = getUnlinkUserEvent(
                        userId = userId,
                        userHash = userHash
                    ).run { gson.toJson(this) }
                )
            },
            no = {
                registerDevice()
            }
        )
    }

    /**
     * Sends a userclean event; without a stored id it only registers the device.
     */
    fun cleanLinksUser(userId: String, userHash: String? = null) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    urlPath = "/event",
                    jsonRequest = getCleanLinksUserEvent(
                        userId = userId,
                        userHash = userHash
                    ).run { gson.toJson(this) }
                )
            },
            no = {
                registerDevice()
            }
        )
    }


    /**
     * Sends an update event carrying the current OS, app version and model values.
     */
    fun updateDevice() {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    urlPath = "/event",
                    jsonRequest = gson.toJson(getUpdateDeviceEvent())
                )
            },
            no = {
                registerDevice()
            }
        )
    }

    /**
     * Posts a notify event for the given message and action; without a stored id it registers
     * instead, and the notify event is not sent.
     */
    internal fun sendNotifyEvent(
        event: D1PushSdkEventTypeEnum,
        message: RemoteMessage,
        actionId: String?
    ) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    urlPath = "/event",
                    jsonRequest = gson.toJson(
                        getNotifyEvent(
                            eventType = event,
                            message = message,
                            actionId = actionId
                        )
                    )
                )
            },
            no = {
                registerDevice()
            }
        )

    }


    /**
     * Produces the pattern's eight date characters in the default locale followed by a
     * 36-character random UUID, so each id is 44 characters.
     */
    private fun buildEventId() =
        UUID.randomUUID().toString().let {
            SimpleDateFormat(
                "yyyyMMdd",
                Locale.getDefault()
            ).format(Date()) + it
        }


    /**
     * All stored events go in one batch to /events. Once the batch is sent, the stored events are
     * removed; when it fails they stay for the next try.
     */
    private fun sendVariousEvents(events: List<D1PushSdkModel>) {
        NetworkClient.post(
            urlPath = "/events",
            jsonRequest = gson.toJson(events),
            success = {
                d1PushSdkDatabase.eventDao().removeAll()
            }
        )
    }

    /**
     * Same shape as the update event; only the type string "register" differs.
     */
    internal fun getRegisterDeviceEvent(): D1PushSdkModel {
        return D1PushSdkModel(
            id = buildEventId(),
            device = deviceID,
            list = config.appId,
            app = applicationContext.packageName,
            platform = PLATFORM,
            type = "register",
            payload = D1PushSdkEvent(
                pushEnabled = PUSH_ENABLED,
                deviceDate = Calendar.getInstance().timeInMillis,
                os_version = OS_VERSION,
                app_version = APP_VERSION,
                model = MODEL
            )
        )
    }

    /**
     * Same payload as the register event, typed "update".
     */
    internal fun getUpdateDeviceEvent(): D1PushSdkModel {
        return D1PushSdkModel(
            id = buildEventId(),
            device = deviceID,
            list = config.appId,
            app = applicationContext.packageName,
            platform = PLATFORM,
            type = "update",
            payload = D1PushSdkEvent(
                pushEnabled = PUSH_ENABLED,
                deviceDate = Calendar.getInstance().timeInMillis,
                os_version = OS_VERSION,
                app_version = APP_VERSION,
                model = MODEL
            )
        )
    }

    /**
     * The token goes in pt and ct is always empty. disableNotification passes an empty token with
     * pushEnabled false.
     */
    internal fun getRegisterPushTokenEvent(
        token: String? = null,
        pushEnabled: Boolean,
        userId: String? = null,
        userHash: String? = null
    ): D1PushSdkModel {
        return D1PushSdkModel(
            id = buildEventId(),
            device = deviceID,
            list = config.appId,
            app = applicationContext.packageName,
            platform = PLATFORM,
            type = "pushtoken",
            payload = D1PushSdkEvent(
                pushEnabled = pushEnabled,
                ct = "",
                deviceDate = Calendar.getInstance().timeInMillis,
                pt = token,
                userId = userId,
                userHash = userHash
            )
        )
    }

    /**
     * hasData is true here and false in the userdel and userclean events; isPrimary is always
     * false.
     */
    internal fun getLinkUserEvent(
        userId: String,
        userHash: String? = null,
        data: Map<String, String>? = null
    ): D1PushSdkModel {
        return D1PushSdkModel(
            id = buildEventId(),
            device = deviceID,
            list = config.appId,
            app = applicationContext.packageName,
            platform = PLATFORM,
            type = "useradd",
            payload = D1PushSdkEvent(
                userId = userId,
                userHash = userHash,
                hasData = true,
                isPrimary = false,
                data = data
            )
        )
    }

    /**
     * deliveredAt and openedAt are both read when the event is built, in two separate calls, so
     * they can differ by a few milliseconds. A message without the key yields an empty message id.
     */
    internal fun getNotifyEvent(
        eventType: D1PushSdkEventTypeEnum,
        message: RemoteMessage,
        actionId: String?
    ): D1PushSdkModel {
        return D1PushSdkModel(
            id = buildEventId(),
            device = deviceID,
            list = config.appId,
            app = applicationContext.packageName,
            platform = PLATFORM,
            type = "notify",
            payload = D1PushSdkEvent(
                message = getD1MessageId(message),
                device = deviceID,
                event = eventType.description,
                action = actionId,
                deliveredAt = Calendar.getInstance().timeInMillis,
                openedAt = Calendar.getInstance().timeInMillis
            )
        )
    }

    /**
     * Identical to the userclean event apart from the type "userdel".
     */
    internal fun getUnlinkUserEvent(userId: String, userHash: String? = null): D1PushSdkModel {
        return D1PushSdkModel(
            id = buildEventId(),
            device = deviceID,
            list = config.appId,
            app = applicationContext.packageName,
            platform = PLATFORM,
            type = "userdel",
            payload = D1PushSdkEvent(
                userId = userId,
                userHash = userHash,
                hasData = false,
                isPrimary = false
            )
        )
    }

    /**
     * Identical to the userdel event apart from the type "userclean".
     */
    internal fun getCleanLinksUserEvent(userId: String, userHash: String? = null): D1PushSdkModel {
        return D1PushSdkModel(
            id = buildEventId(),
            device = deviceID,
            list = config.appId,
            app = applicationContext.packageName,
            platform = PLATFORM,
            type = "userclean",
            payload = D1PushSdkEvent(
                userId = userId,
                userHash = userHash,
                hasData = false,
                isPrimary = false
            )
        )
    }

    /**
     * Asks for an internet-capable network over either Wi-Fi or cellular transport.
     */
    private fun buildNetworkRequest(): NetworkRequest {
        return NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
    }


    private fun buildNetworkCallback(): ConnectivityManager.NetworkCallback {
        return object : ConnectivityManager.NetworkCallback() {
            /**
             * Marks the network as up, optionally re-registers the device, then tries to send
             * stored events.
             */
            override fun onAvailable(network: Network) {
                // On every reconnection the device is registered again when config.autoRegister is
                // set, and queued events are flushed, so these run repeatedly over the app's life.
                hasInternet = true
                if (config.logEnabled) Log.v("Main Log D1PushSdk", "Connect: $hasInternet")
                if (config.autoRegister) registerDevice()
                getEvents()
            }

            /**
             * Only updates the flag; nothing is queued or cancelled here.
             */
            override fun onLost(network: Network) {
                hasInternet = false
                if (config.logEnabled) Log.v("Main Log D1PushSdk", "Connect: $hasInternet")
            }
        }
    }

    private fun getConnectivityManager(): ConnectivityManager {
        return applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }


    /**
     * Registers a fresh callback on each call, and nothing in this object unregisters it.
     */
    private fun registerMonitorNetwork() {
        getConnectivityManager().requestNetwork(buildNetworkRequest(), buildNetworkCallback())
    }


    /**
     * Returns an empty string when the extras or the "_d1_mid" key are missing.
     */
    fun getD1MessageId(message: RemoteMessage): String {
        return message.toIntent().extras?.getString("_d1_mid") ?: ""
    }

    /**
     * Play Services is checked first, so a device without it reports that even before setup has
     * run.
     */
    fun checkRequirements(context: Context): RequirementResult {
        return when {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS -> {
                RequirementResult.GOOGLE_PLAY_SERVICES_UNAVAILABLE
            }

            !initialized -> {
                RequirementResult.SETUP_REQUIRED
            }

            else -> {
                RequirementResult.SUCCESS
            }
        }
    }

    /**
     * A Room database named "d1-push-sdk-db", with no migrations or main-thread queries
     * configured.
     */
    internal fun buildDatabase(): D1PushSdkDatabase {
        return Room.databaseBuilder(
            applicationContext,
            D1PushSdkDatabase::class.java,
            "d1-push-sdk-db"
        ).build()
    }


    /**
     * Delegates to the lazy field, so the first read builds the database.
     */
    internal val d1PushSdkDatabase: D1PushSdkDatabase
        get() = database

    /**
     * A private preferences file holding the "_d1_device_id" key that hasDeviceId and saveDeviceId
     * use.
     */
    private fun getPreferences(): SharedPreferences =
        applicationContext.getSharedPreferences("_d1_sdk_preferences", Context.MODE_PRIVATE)

    /**
     * Reads the lateinit field, so it throws if no id has been loaded or saved.
     */
    private fun getDeviceId() = deviceID

}
