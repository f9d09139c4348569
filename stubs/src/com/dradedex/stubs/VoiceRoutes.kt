package com.dradedex.stubs

import com.sun.net.httpserver.HttpExchange
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Text to speech: ElevenLabs (GET /v1/voices, POST /v1/text-to-speech/{voiceId}) and the
 * provider's POST .../audio/speech. The audio is a WAV of a tone whose pitch follows the voice and
 * whose length follows the text, a tenth of a second per character.
 */
class VoiceRoutes(private val server: StandInServer) : StandInRoute {
    override fun handle(request: RecordedRequest, exchange: HttpExchange): StandInResponse? {
        val path = request.path
        val known = path == "/v1/voices" || path.startsWith("/v1/text-to-speech/") || path.endsWith("/audio/speech")
        if (!known) return null
        if (!server.authorized(request)) return StandInResponse.error(401, "Invalid API key")
        return when {
            path == "/v1/voices" -> voices(request.headers["xi-api-key"].orEmpty())
            path.startsWith("/v1/text-to-speech/") ->
                speech(JSONObject(request.body).getString("text"), path.removePrefix("/v1/text-to-speech/"))
            else -> JSONObject(request.body).let { speech(it.getString("input"), it.getString("voice")) }
        }
    }

    /** The account's voices, named after the key that asks for them. */
    private fun voices(key: String): StandInResponse {
        val voices = (1..3).map { i ->
            JSONObject().put("voice_id", "%08x".format("$key#$i".hashCode())).put("name", "声音$i-${key.takeLast(4)}")
        }
        return StandInResponse.json(JSONObject().put("voices", JSONArray(voices)).toString())
    }

    private fun speech(text: String, voice: String): StandInResponse {
        if (text.isBlank()) return StandInResponse.error(400, "text is empty")
        return StandInResponse(200, "audio/wav", wav(text.length * SAMPLE_RATE / 10, 220.0 + (voice.hashCode() and 0xff)))
    }

    companion object {
        const val SAMPLE_RATE = 8000

        /** 8-bit mono PCM of the given number of samples. */
        fun wav(samples: Int, frequency: Double): ByteArray {
            val buffer = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
            buffer.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVE".toByteArray())
            buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort(1).putShort(8)
            buffer.put("data".toByteArray()).putInt(samples)
            for (i in 0 until samples) buffer.put((128 + 60 * sin(2 * PI * frequency * i / SAMPLE_RATE)).toInt().toByte())
            return buffer.array()
        }
    }
}
