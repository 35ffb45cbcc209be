package dalradex

import ai.literal.core.R
import ai.literal.core.capture.*
import android.app.*
import android.content.*
import android.hardware.display.*
import android.media.MediaRecorder
import android.media.projection.*
import androidx.core.app.NotificationCompat
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Retrofit
import java.io.File

object RecordingController {
    var permission: Intent? = null
    val sessionManager: SessionManager get() = ComponentRegistry.get(SessionManager::class.java)
    val primaryContext: Context get() = ComponentRegistry.get(Context::class.java)
    val startIntent: Intent
        get() = Intent(primaryContext, RecordingPermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val pauseIntent get() = serviceIntent(CaptureService.ACTION_PAUSE)
    val resumeIntent get() = serviceIntent(CaptureService.ACTION_RESUME)
    val stopIntent get() = serviceIntent(CaptureService.ACTION_STOP)

    private fun serviceIntent(action: String) = Intent(primaryContext, CaptureService::class.java).setAction(action)
}

class Recording(val sessionId: Long, val file: File)

class RecorderSetupException(message: String) : Exception(message)

class RecorderController(private val service: CaptureService) {
    private var recording: Recording? = null
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null

    fun startRecording(sessionId: Long, data: Intent?) {
        val metrics = service.resources.displayMetrics
        val file = File(service.filesDir, "$sessionId.mp4")
        with(service.recorder) {
            reset()
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(metrics.widthPixels, metrics.heightPixels)
            setOutputFile(file.path)
            prepare()
        }
        val manager = ComponentRegistry.get(MediaProjectionManager::class.java)
        val projection = data?.let { manager.getMediaProjection(Activity.RESULT_OK, it) }
            ?: throw RecorderSetupException("No media projection for the given consent")
        // Android refuses a virtual display to a projection without a callback.
        projection.registerCallback(object : MediaProjection.Callback() {}, null)
        display = projection.createVirtualDisplay(
            "Dalradex", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, service.recorder.surface, null, null
        )
        this.projection = projection
        recording = Recording(sessionId, file)
    }

    fun stopRecording(): Recording {
        display?.release()
        projection?.stop()
        return recording!!
    }
}

class NotificationHelper(private val service: CaptureService) {
    val stopPendingIntent: PendingIntent =
        PendingIntent.getService(service, 0, RecordingController.stopIntent, PendingIntent.FLAG_IMMUTABLE)

    val notification: Notification
        get() = NotificationCompat.Builder(service, NotificationApi.CHANNEL_ID)
            .setSmallIcon(R.drawable.literal_icon_stop)
            .setContentTitle(service.getString(R.string.literal_notification_capture_title))
            .setOngoing(true)
            .also(StopActionBuilder(service))
            .build()
}

class VideoUploadConnector(
    retrofit: Retrofit, application: Application, private val clientManager: ClientManager, private val factory: Factory
) {
    private val api = retrofit.create(SessionApi::class.java)

    suspend fun upload(recording: Recording) {
        val sessionId = checkNotNull(RecordingController.sessionManager.session?.remoteId)
        val response = RetryRunner.run { api.uploadVideo(sessionId, factory.create(recording.file)) }
        check(response.isSuccessful) { "Video upload refused: ${response.code()}" }
        recording.file.delete()
        clientManager.listeners.forEach { it.onVideoUploaded(sessionId) }
    }

    class Factory {
        fun create(file: File): MultipartBody.Part =
            MultipartBody.Part.createFormData("video", file.name, file.asRequestBody("video/mp4".toMediaType()))
    }
}
