package dalradex

import ai.literal.core.client.base.DalradexListener
import ai.literal.core.database.LiteralDatabase
import android.app.*
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import kotlinx.coroutines.*
import retrofit2.Retrofit
import java.util.concurrent.*

private val cache = ConcurrentHashMap<Class<*>, Any>()

fun componentCache(): MutableMap<Class<*>, Any> = cache

object ComponentRegistry {
    fun <T : Any> put(type: Class<T>, create: () -> T): T = create().also { cache[type] = it }

    fun <T : Any> get(type: Class<T>): T =
        type.cast(cache[type]) ?: throw IllegalStateException("Cached component $type could not be found.")
}

data class FeatureFlags(val useDeviceModelName: Boolean, val deviceName: String?)

class BuildInfo(
    val firstInstallTime: Long,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val applicationLabel: String,
    val applicationLogo: Drawable?,
    val device: String,
    val osVersion: String,
    val installerPackageName: String,
    val buildTag: String,
    private val debuggable: Boolean,
    val deviceName: String?
) {
    fun isDebuggable() = debuggable

    companion object {
        var instance: BuildInfo? = null
    }
}

class ClientManager {
    val listeners: MutableList<DalradexListener> = CopyOnWriteArrayList()
}

class NotificationApi(context: Context) {
    init {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Dalradex", NotificationManager.IMPORTANCE_LOW)
        )
    }

    fun log(message: String) {
        Log.i("Dalradex", message)
    }

    companion object {
        const val CHANNEL_ID = "dalradex"
    }
}

/** Holds the capture state: 1 idle, 2 starting, 4 stopping. */
class VideoCaptureNotifier {
    var state = 1
        private set

    fun updateState(state: Int) {
        this.state = state
    }
}

class VideoUploadNotifier

class ScreenUploadConnector(
    val retrofit: Retrofit, val application: Application, val repository: InsightRepository, val factory: Factory
) {
    class Factory
}

class ScreenshotEngine(val syncRequester: SyncRequester, val database: LiteralDatabase, val insightEngine: InsightEngine)

object AnalyticsDispatcher {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
