package com.dradedex.app.data.remote

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A voice of the ElevenLabs account. */
data class ElevenLabsVoice(val voiceId: String, val name: String)

/** Text to speech: ElevenLabs voices, or the provider's speech endpoint. */
class TtsClient(private val context: Context) {
    private val audioDir: File get() = File(context.filesDir, "tts_audio").apply { mkdirs() }

    /** GET {baseUrl}/v1/voices with the xi-api-key header. */
    suspend fun listVoices(baseUrl: String, apiKey: String): List<ElevenLabsVoice> = withContext(Dispatchers.IO) {
        val voices = JSONObject(httpCall("${baseUrl.trimEnd('/')}/v1/voices", mapOf("xi-api-key" to apiKey)).decodeToString())
            .getJSONArray("voices")
        (0 until voices.length()).map { voices.getJSONObject(it) }.map { ElevenLabsVoice(it.getString("voice_id"), it.optString("name")) }
    }

    /** POST {baseUrl}/v1/text-to-speech/{voiceId}; the audio file. */
    suspend fun elevenLabsSpeech(baseUrl: String, apiKey: String, voiceId: String, text: String): File = withContext(Dispatchers.IO) {
        save(httpCall(
            "${baseUrl.trimEnd('/')}/v1/text-to-speech/$voiceId",
            mapOf("xi-api-key" to apiKey, "Accept" to "audio/mpeg"),
            JSONObject().put("text", text).put("model_id", ELEVENLABS_MODEL).toString(),
            120,
        ))
    }

    /** POST {baseUrl}/audio/speech of an OpenAI-compatible provider with one of its voice presets; the audio file. */
    suspend fun openAiSpeech(baseUrl: String, apiKey: String, voice: String, text: String): File = withContext(Dispatchers.IO) {
        save(httpCall(
            "${baseUrl.trimEnd('/')}/audio/speech",
            mapOf("Authorization" to "Bearer $apiKey"),
            JSONObject().put("model", OPENAI_TTS_MODEL).put("input", text).put("voice", voice).toString(),
            120,
        ))
    }

    private fun save(audio: ByteArray): File =
        File(audioDir, "tts_${System.currentTimeMillis()}.mp3").apply { writeBytes(audio) }

    companion object {
        const val ELEVENLABS_MODEL = "eleven_multilingual_v2"
        const val OPENAI_TTS_MODEL = "tts-1"
    }
}
