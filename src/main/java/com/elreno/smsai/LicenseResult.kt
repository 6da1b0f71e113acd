package com.elreno.smsai

/** What the licence server answered (see LicenseManager.check), or the offline outcome of refresh. */
data class LicenseResult(
    val valid: Boolean,
    val reason: String?,
    val expiresAt: Long? = null,
    val llmBaseUrl: String = "",
    val llmApiKey: String = "",
    val llmModel: String = "",
    val systemPrompt: String = "",
    val replyDelay: Long = 2,
    val offlineGraceDays: Long = 3,
    val bookingEnabled: Boolean = false,
    val serviceName: String = "",
    val updateUrl: String = "",
)
