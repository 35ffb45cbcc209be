package ai.literal.core.client.base

import android.os.Bundle
import org.json.JSONObject

interface DalradexClient {
    fun isInitialized(): Boolean
    fun addListener(listener: DalradexListener)
    fun removeListener(listener: DalradexListener)
    fun isSessionReady(): Boolean
    fun isSessionInvalid(): Boolean
    fun isRecordingPermissionGranted(): Boolean
    fun sendAnalytics(eventName: String, properties: Bundle)
    fun sendAnalytics(eventName: String, properties: Map<String, Any?>)
    fun sendAnalytics(eventName: String, properties: JSONObject)
    fun startRecordingRequest()
    fun resumeRecording()
    fun pauseRecording()
    fun stopRecording()
}
