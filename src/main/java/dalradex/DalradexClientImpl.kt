/*
 * Builds and runs an SDK client that fills a shared component registry, starts background work and
 * exposes listener, analytics and recording controls. The constructor runs all setup under one
 * lock shared by every instance: feature flags are registered first, then component factories,
 * then a sync request, window and lifecycle hooks, and finally the ready flag. Public methods then
 * read components back from the registry. Analytics calls hand work to a coroutine scope and
 * return at once. Recording calls check that the session is ready, then start an activity or
 * service with intents held by RecordingController.
 */
package dalradex

import ai.literal.core.EngineState
import ai.literal.core.client.base.DalradexClient
import ai.literal.core.client.base.DalradexListener
import ai.literal.core.database.LiteralDatabase
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.squareup.moshi.Moshi
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

class DalradexClientImpl(
    private val application: Application,
    private val apiKey: String,
    featureFlags: FeatureFlags
) : DalradexClient {

    /**
     * Owned by this instance but also registered in ComponentRegistry and passed to the session
     * and video upload connectors, so listeners added here are the ones those connectors see.
     */
    private val clientManager = ClientManager()
    private val internalState = InternalState()

    /**
     * Setup order matters: startSync and the BuildInfo lookup read entries that initComponents
     * registers, and markReady comes last so isInitialized turns true only after every step has
     * succeeded.
     */
    init {
        synchronized(Companion.lock) {
            registerFeatureFlags(featureFlags)
            initComponents(featureFlags)
            startSync()
            installWindowHooks()

            // Read after initComponents, which is what registers BuildInfo.
            val buildInfo =
                ComponentRegistry.get(BuildInfo::class.java)

            if (!buildInfo.isDebuggable()) {
                Log.w(
                    "Dalradex",
                    "Warning: Dalradex is running in a non-debuggable build, no-op version " +
                            "expected."
                )
            }

            markReady()
        }
    }

    /**
     * The lock and state live in the companion, so they are shared by all instances; constructing
     * a second client runs the whole setup again under the same lock.
     */
    companion object {
        private val lock = Any()
        // @Volatile generates a memory barrier so reads/writes are visible across threads
        // (without volatile, isInitialized could read stale cached values)
        @Volatile
        private var state = EngineState.PENDING_INIT
    }

    /**
     * Reports READY only after markReady has run in some instance's constructor; if setup throws
     * first, it stays false.
     */
    @Synchronized
    override fun isInitialized(): Boolean =
        state == EngineState.READY

    /**
     * Listeners go into the shared clientManager, which is also reachable through
     * ComponentRegistry.
     */
    override fun addListener(listener: DalradexListener) {
        clientManager.listeners.add(listener)
    }

    override fun removeListener(listener: DalradexListener) {
        clientManager.listeners.remove(listener)
    }

    override fun isSessionReady(): Boolean {
        return ComponentRegistry.get(SessionManager::class.java).isReady()
    }

    /**
     * Only checks that the session is null, which is a different test from isSessionReady.
     */
    override fun isSessionInvalid(): Boolean {
        return ComponentRegistry.get(SessionManager::class.java).session == null
    }

    /**
     * Counts as granted whenever RecordingController holds any permission object, whatever its
     * contents.
     */
    override fun isRecordingPermissionGranted(): Boolean {
        return RecordingController.permission != null
    }

    /**
     * All three overloads take the same path: the call returns at once and InternalState handles
     * the event later on AnalyticsDispatcher's scope, so the caller sees no failures.
     */
    override fun sendAnalytics(eventName: String, properties: Bundle) {
        AnalyticsDispatcher.scope.launch {
            internalState.sendAnalytics(eventName, properties)
        }
    }

    override fun sendAnalytics(eventName: String, properties: Map<String, Any?>) {
        AnalyticsDispatcher.scope.launch {
            internalState.sendAnalytics(eventName, properties)
        }
    }

    override fun sendAnalytics(eventName: String, properties: JSONObject) {
        AnalyticsDispatcher.scope.launch {
            internalState.sendAnalytics(eventName, properties)
        }
    }

    /**
     * Like the other recording controls, this logs a warning and returns without throwing when the
     * session is not ready. Starting differs from the rest because it opens an activity rather
     * than a service.
     */
    override fun startRecordingRequest() {
        if (!RecordingController.sessionManager.isReady()) {
            Log.w(
                /* tag = */ "Dalradex",
                /* msg = */ "Recording start requested, but session was not initialized."
            )
            return
        }

        ContextCompat.startActivity(
            /* context = */ RecordingController.primaryContext,
            /* intent = */ RecordingController.startIntent,
            /* options = */ null
        )
    }

    /**
     * Resume, pause and stop each send their own RecordingController intent through startService
     * on the primary context.
     */
    override fun resumeRecording() {
        if (!RecordingController.sessionManager.isReady()) {
            Log.w(
                /* tag = */ "Dalradex",
                /* msg = */ "Recording resume requested, but session was not initialized."
            )
            return
        }

        RecordingController.primaryContext.startService(/* service = */ RecordingController.resumeIntent)
    }

    override fun pauseRecording() {
        if (!RecordingController.sessionManager.isReady()) {
            Log.w(
                /* tag = */ "Dalradex",
                /* msg = */ "Recording pause requested, but session was not initialized."
            )
            return
        }

        RecordingController.primaryContext.startService(/* service = */ RecordingController.pauseIntent)
    }

    override fun stopRecording() {
        if (!RecordingController.sessionManager.isReady()) {
            Log.w(
                /* tag = */ "Dalradex",
                /* msg = */ "Recording stop requested, but session was not initialized."
            )
            return
        }

        RecordingController.primaryContext.startService(/* service = */ RecordingController.stopIntent)
    }

    private fun initComponents(featureFlags: FeatureFlags) {

        // Later put calls take values returned here (context, apiClient), so entries must stay in
        // dependency order.
        val primaryContext = ComponentRegistry.put(Context::class.java) {
            application
        }

        // BuildInfo.instance caches the result across clients, so device and package details are
        // gathered once per process.
        ComponentRegistry.put(BuildInfo::class.java) {
            BuildInfo.instance ?: createBuildInfo(featureFlags).also { BuildInfo.instance = it }
        }

        ComponentRegistry.put(Moshi::class.java) {
            Moshi.Builder().build()
        }

        ComponentRegistry.put(LiteralDatabase::class.java) {
            LiteralDatabase.getInstance(application)
        }

        ComponentRegistry.put(SessionManager::class.java) {
            SessionManager.get(
                primaryContext,
                ComponentRegistry.get(Moshi::class.java)
            )
        }

        val apiClient = ComponentRegistry.put(ApiClient::class.java) {
            ApiClient(apiKey, ComponentRegistry.get(Moshi::class.java))
        }

        ComponentRegistry.put(MediaProjectionManager::class.java) {
            // The cast assumes the platform returns a MediaProjectionManager for this service
            // name.
            application.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        }

        ComponentRegistry.put(NotificationApi::class.java) {
            NotificationApi(application)
        }

        ComponentRegistry.put(VideoUploadNotifier::class.java) {
            VideoUploadNotifier()
        }

        ComponentRegistry.put(VideoCaptureNotifier::class.java) {
            VideoCaptureNotifier()
        }

        // The registry hands out this instance's manager, so connectors and public listener
        // methods share one list.
        ComponentRegistry.put(ClientManager::class.java) {
            this.clientManager
        }

        // Several connectors share the retrofit from the ApiClient returned above, so ApiClient
        // must be registered before them.
        ComponentRegistry.put(SdkSessionConnector::class.java) {
            SdkSessionConnector(
                apiClient.retrofit,
                application,
                this.clientManager
            )
        }

        ComponentRegistry.put(InsightRepository::class.java) {
            InsightRepository(
                apiClient.retrofit,
                application,
                ComponentRegistry.get(Moshi::class.java)
            )
        }

        ComponentRegistry.put(ScreenUploadConnector::class.java) {
            ScreenUploadConnector(
                retrofit = apiClient.retrofit,
                application = application,
                repository = ComponentRegistry.get(InsightRepository::class.java),
                factory = ScreenUploadConnector.Factory()
            )
        }

        ComponentRegistry.put(VideoUploadConnector::class.java) {
            VideoUploadConnector(
                apiClient.retrofit,
                application,
                this.clientManager,
                VideoUploadConnector.Factory()
            )
        }

        ComponentRegistry.put(SyncRequester::class.java) {
            SyncRequester(application)
        }

        // DefaultInsightEngine is registered under the InsightEngine type, and ScreenshotEngine
        // below fetches it through that type.
        ComponentRegistry.put(InsightEngine::class.java) {
            DefaultInsightEngine(
                ComponentRegistry.get(SyncRequester::class.java),
                ComponentRegistry.get(Moshi::class.java),
                ComponentRegistry.get(LiteralDatabase::class.java).insightDao()
            )
        }

        ComponentRegistry.put(ScreenshotEngine::class.java) {
            ScreenshotEngine(
                ComponentRegistry.get(SyncRequester::class.java),
                ComponentRegistry.get(LiteralDatabase::class.java),
                ComponentRegistry.get(InsightEngine::class.java)
            )
        }
    }

    @Suppress("DEPRECATION")
    private fun createBuildInfo(featureFlags: FeatureFlags): BuildInfo {
        // Either derive a readable device name from the build properties or use the configured one
        val deviceName = if (featureFlags.useDeviceModelName) {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            if (model.lowercase(Locale.ROOT).startsWith(manufacturer.lowercase(Locale.ROOT))) {
                model.capitalize(Locale.ROOT)
            } else {
                manufacturer.capitalize(Locale.ROOT) + ' ' + model.capitalize(Locale.ROOT)
            }
        } else if (!featureFlags.deviceName.isNullOrBlank()) {
            featureFlags.deviceName
        } else {
            null
        }

        val packageName = application.applicationContext.packageName
        val applicationInfo = application.applicationInfo
        val packageInfo = application.packageManager.getPackageInfo(packageName, 0)
        val firstInstallTime = packageInfo.firstInstallTime
        val versionName = packageInfo.versionName ?: "Unknown"
        // Below P only the int versionCode exists and is widened to Long; from P on,
        // longVersionCode is used.
        val versionCode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            packageInfo.versionCode.toLong()
        } else {
            packageInfo.longVersionCode
        }
        val applicationLabel = application.packageManager.getApplicationLabel(applicationInfo)
        val applicationLogo = application.packageManager.getApplicationLogo(applicationInfo)
        val device = Build.MANUFACTURER + ' ' + Build.MODEL
        val osVersion = Build.VERSION.RELEASE
        // Example: device "Maker Phone 5", label "MyApp" and version "1.2" give
        // "makerphone5_myapp_1.2"; this uses the default locale, while the device-name code above
        // uses Locale.ROOT.
        val buildTag = device.lowercase(Locale.getDefault()).replace(" ", "") + "_" +
                applicationLabel.toString().lowercase(Locale.getDefault()) + "_" + versionName
        // A null installer is reported as "Sideloaded".
        val installerPackageName =
            application.packageManager.getInstallerPackageName(packageName) ?: "Sideloaded"
        // True only when the FLAG_DEBUGGABLE bit is set in the application flags.
        val debuggable = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        return BuildInfo(
            firstInstallTime,
            packageName,
            versionName,
            versionCode,
            applicationLabel.toString(),
            applicationLogo,
            device,
            osVersion,
            installerPackageName,
            buildTag,
            debuggable,
            deviceName
        )
    }

    private fun registerFeatureFlags(featureFlags: FeatureFlags) {
        ComponentRegistry.put(FeatureFlags::class.java) {
            featureFlags
        }
    }

    /**
     * Asks for one sync and passes an empty callback, so nothing here reacts when it finishes.
     */
    private fun startSync() {
        val syncRequester = ComponentRegistry.get(SyncRequester::class.java)

        syncRequester.requestSync {
        }
    }

    private fun markReady() {
        // Written to the volatile companion field, so isInitialized on any thread sees READY after
        // this point.
        state = EngineState.READY
        ComponentRegistry.get(NotificationApi::class.java).log(
            message = "LiteralEngineInternal initialized.")
        Log.d(
            /* tag = */ "Dalradex",
            /* msg = */ "Dalradex initialized."
        )
    }

    /**
     * Root views that already exist are attached first, then a listener is added for views created
     * later; this only happens when the WindowHooks settings are enabled.
     */
    private fun installWindowHooks() {
        if (WindowHooks.settings.enabled) {
            val watcher = RootViewTracker.watcher
            // From KITKAT on, the tracker's watcher already lists the current root views.
            val existing: List<View> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                watcher.views.toList()
            } else {
                // Older releases: read the window manager's view array via reflection
                val views: Array<View> = try {
                    val windowManager = WindowManagerReflection.windowManagerInstance
                    val viewsField = WindowManagerReflection.viewsField
                    if (windowManager != null && viewsField != null) {
                        // If either reflective handle is missing, there are no views to attach.
                        viewsField.get(windowManager) as Array<View>
                    } else {
                        emptyArray()
                    }
                } catch (e: Throwable) {
                    Log.w("WindowManagerSpy", e)
                    emptyArray()
                }
                views.toList()
            }
            if (existing.isNotEmpty()) {
                // Existing views are attached as embedded and start at once.
                for (v in existing) WindowHooks.attach(
                    /* rootView = */ v,
                    /* embedded = */ true,
                    /* startImmediately = */ true
                )
            }

            RootViewTracker.watcher.listeners.add(RootViewListener)
        }

        // The flag stops a second client from registering the same lifecycle callbacks again.
        if (!LifecycleTracker.isRegistered) {
            application.registerActivityLifecycleCallbacks(
                /* callback = */ LifecycleTracker.callbacks
            )
            LifecycleTracker.isRegistered = true
        }
    }
}
