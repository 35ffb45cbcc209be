/*
 * Starts a capture recording for a CaptureService. It sets the status to 2 and asks the session
 * provider for a session. When there is no session or its id is null, it notifies the user and
 * returns. Otherwise it hands the session id and a nested Intent extra to the recorder controller,
 * then starts the recorder. Failures are logged and shown to the user rather than thrown.
 */
package dalradex

import ai.literal.core.R
import ai.literal.core.capture.CaptureService
import android.content.Intent
import android.util.Log
import java.io.IOException

private const val Tag = "Dalradex"

class StartRecordingCoroutine(private val service: CaptureService, val intent: Intent) {
    suspend fun run() {
        service.statusNotifier.updateState(2)

        // Obtain session to record with
        val session = service.sessionProvider.getSession()

        val sessionId = session?.id
        if (sessionId == null) {
            val msg = service.getString(R.string.literal_service_capture_session_not_ready)
            service.notifyUser(msg)
            return
        }

        // RecorderSetupException and IOException are caught before the general Exception, which
        // would otherwise absorb them and give the user the less specific message.
        try {
            service.recorderController().startRecording(
                sessionId,
                intent.getParcelableExtra<Intent>("CaptureService.Extras.Key")
            )
            service.recorder.start()
        } catch (e: RecorderSetupException) {
            Log.w(Tag, "Failed to start recorder. Ensure the device is supported.")
            service.notifyUser("Failed to start recorder. Please try again")
        } catch (e: IOException) {
            Log.w(Tag, "Failed to start recorder due to IO error. Settings might be unsupported.")
            service.notifyUser("Failed to start recorder. Please try again")
        } catch (e: Exception) {
            Log.w(Tag, "Unknown failure. MediaRecorder could not be setup")
            service.notifyUser("Unknown failure. Please try again")
        }
    }
}
