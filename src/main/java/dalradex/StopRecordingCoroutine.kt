/*
 * Stops a recording: it sets status 4 and resets the service, then hands the stopped recording to
 * finishRecording. It sets status 1 and resets again.
 */
package dalradex

import ai.literal.core.capture.CaptureService

class StopRecordingCoroutine(private val service: CaptureService) {
    suspend fun run() {
        service.statusNotifier.updateState(4)
        service.reset()
        val recording = service.recorderController().stopRecording()
        service.finishRecording(recording)
        service.statusNotifier.updateState(1)
        service.reset()
    }
}
