package com.dradedex.app.viewmodel

import android.content.Context
import com.dradedex.app.data.db.entity.ChatMessageEntity

/** Speech input and audio playback state. */
data class VoiceUiState(
    val speechAvailable: Boolean = false,
    val isListening: Boolean = false,
    val playingMessageId: Long? = null,
)

/** Speech input and text to speech of one ChatViewModel. */
internal class ChatVoice(private val vm: ChatViewModel) {
    fun checkSpeechAvailability(context: Context) { TODO("voice") }
    fun toggleSpeechInput() { TODO("voice") }
    fun speakMessage(message: ChatMessageEntity) { TODO("voice") }
    fun playMessageAudio(message: ChatMessageEntity) { TODO("voice") }
    fun stopAudioPlayback() { TODO("voice") }
    fun speakCharacterReplyForPreview(text: String, characterId: String) { TODO("voice") }
    fun stopCharacterPreview() { TODO("voice") }
}
