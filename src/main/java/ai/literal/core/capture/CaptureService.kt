package ai.literal.core.capture

import ai.literal.core.model.Session
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.util.Log
import android.widget.Toast
import dalradex.*
import kotlinx.coroutines.*

class CaptureService : Service() {

    // Main, because the coroutines show Toasts.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val controller = RecorderController(this)

    val statusNotifier: VideoCaptureNotifier get() = ComponentRegistry.get(VideoCaptureNotifier::class.java)
    val sessionProvider = SessionProvider { RecordingController.sessionManager.session }
    val recorder by lazy { MediaRecorder(this) }
    val notificationHelper by lazy { NotificationHelper(this) }

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, notificationHelper.notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        scope.launch {
            when (intent?.action) {
                ACTION_START -> StartRecordingCoroutine(this@CaptureService, intent).run()
                ACTION_STOP -> {
                    StopRecordingCoroutine(this@CaptureService).run()
                    stopSelf()
                }
                ACTION_PAUSE -> recorder.pause()
                ACTION_RESUME -> recorder.resume()
            }
        }
        return START_NOT_STICKY
    }

    fun notifyUser(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun recorderController() = controller

    fun reset() {
        recorder.reset()
    }

    suspend fun finishRecording(recording: Recording) {
        try {
            ComponentRegistry.get(VideoUploadConnector::class.java).upload(recording)
        } catch (e: Exception) {
            Log.w("Dalradex", "Failed to upload recording ${recording.file}", e)
        }
    }

    fun interface SessionProvider {
        fun getSession(): Session?
    }

    companion object {
        const val ACTION_START = "CaptureService.Action.Start"
        const val ACTION_STOP = "CaptureService.Action.Stop"
        const val ACTION_PAUSE = "CaptureService.Action.Pause"
        const val ACTION_RESUME = "CaptureService.Action.Resume"
    }
}
