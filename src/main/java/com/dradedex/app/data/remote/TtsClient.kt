package com.dradedex.app.data.remote

import android.content.Context

/** A voice of the ElevenLabs account. */
data class ElevenLabsVoice(val voiceId: String, val name: String)

/** Text to speech: ElevenLabs voices, or the provider's speech endpoint. */
class TtsClient(private val context: Context) {
    /** GET {baseUrl}/v1/voices with the xi-api-key header. */
    suspend fun listVoices(baseUrl: String, apiKey: String): List<ElevenLabsVoice> = TODO("voice")
}
