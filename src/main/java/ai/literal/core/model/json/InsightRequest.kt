package ai.literal.core.model.json

data class InsightRequest(val sessionId: String?, val insight: InnerInsightJson)

data class InnerInsightJson(
    val sessionId: Long,
    val kind: String,
    val payload: String,
    val screen: String?,
    val timestamp: Long
)
