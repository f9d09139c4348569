/*
 * Gives a ChatViewModel speech input and spoken replies, writing all of its results into the view
 * model's voice state and error flow. The recognizer is created on the first start of listening
 * and reused after that; its listener appends the top hypothesis to the chat input. Spoken audio
 * comes from synthesize, which picks the ElevenLabs or the OpenAI route from the character's voice
 * fields, and then goes to play. There is one MediaPlayer at a time: play releases the current one
 * before building the next. playingMessageId names the message being played, and it is null for a
 * preview or when nothing plays.
 */
package com.dradedex.app.viewmodel

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.lifecycle.viewModelScope
import com.dradedex.app.R
import com.dradedex.app.data.db.entity.ChatMessageEntity
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Speech input and audio playback state. */
data class VoiceUiState(
    val speechAvailable: Boolean = false,
    val isListening: Boolean = false,
    val playingMessageId: Long? = null,
)

/** Speech input and text to speech of one ChatViewModel. */
internal class ChatVoice(private val vm: ChatViewModel) {
    /**
     * Stays null until toggleSpeechInput first starts listening; that call creates it with the
     * listener attached, and every later start reuses it.
     */
    private var recognizer: SpeechRecognizer? = null

    /** The one player, of a message or a preview; starting another stops it. */
    private var player: MediaPlayer? = null

    /** The preview being fetched or played; stopping the preview cancels it. */
    private var previewJob: Job? = null

    /**
     * Only onResults and onError act, and both clear isListening. A result is appended to the
     * input with no separator, so input "Hi " plus "there" gives "Hi there". A blank result leaves
     * the input as it was.
     */
    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            setListening(false)
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            if (text.isNotBlank()) vm.updateInput(vm.uiState.value.input + text)
        }

        override fun onError(error: Int) {
            setListening(false)
            // tryEmit is used because this callback is not a coroutine and cannot suspend.
            vm._errorFlow.tryEmit("语音识别失败（错误码 $error）")
        }

        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /**
     * speechAvailable starts false and toggleSpeechInput refuses to start while it is false, so
     * this must run before speech input can work.
     */
    fun checkSpeechAvailability(context: Context) {
        val available = SpeechRecognizer.isRecognitionAvailable(context)
        vm._uiState.update { it.copy(voice = it.voice.copy(speechAvailable = available)) }
    }

    /** Starts listening; while listening, stops, and what was heard so far goes into the input. */
    fun toggleSpeechInput() {
        val voice = vm.uiState.value.voice
        if (voice.isListening) {
            recognizer?.stopListening()
            setListening(false)
            return
        }
        if (!voice.speechAvailable) {
            vm._errorFlow.tryEmit(vm.container.context.getString(R.string.speech_recognizer_not_available))
            return
        }
        // The listener is set only when the recognizer is created, so a reused recognizer keeps
        // the same listener.
        val speech = recognizer ?: SpeechRecognizer.createSpeechRecognizer(vm.container.context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        speech.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        )
        // Set after startListening; onResults or onError clears it again.
        setListening(true)
    }

    private fun setListening(listening: Boolean) =
        vm._uiState.update { it.copy(voice = it.voice.copy(isListening = listening)) }

    /** Fetches the message's audio in its character's voice, keeps it as the message's audioPath and plays it. */
    fun speakMessage(message: ChatMessageEntity) {
        vm.viewModelScope.launch {
            // Falls back to the conversation's character; if both are null, synthesize finds no
            // voice and reports that.
            val characterId = message.speakerCharacterId
                ?: vm.conversationRepository.getById(message.conversationId)?.characterId
            // A null file means synthesize has already emitted the error, so nothing is stored or
            // played.
            val file = synthesize(message.text, characterId) ?: return@launch
            // The stored row is read again so the update starts from its current columns. If the
            // message is gone, no path is saved but the audio still plays.
            vm.messageRepository.getById(message.id)?.let { vm.messageRepository.update(it.copy(audioPath = file.path)) }
            play(file.path, message.id)
        }
    }

    /** Plays the audio fetched before, or fetches it first. */
    fun playMessageAudio(message: ChatMessageEntity) {
        // A stored path whose file no longer exists counts as no audio, and the message is fetched
        // again.
        val path = message.audioPath?.takeIf { File(it).exists() } ?: return speakMessage(message)
        play(path, message.id)
    }

    fun stopAudioPlayback() {
        // Releasing frees the native player; clearing playingMessageId tells the screen that
        // nothing plays.
        player?.release()
        player = null
        vm._uiState.update { it.copy(voice = it.voice.copy(playingMessageId = null)) }
    }

    fun speakCharacterReplyForPreview(text: String, characterId: String) {
        // Cancelling the earlier preview job means only the latest text is fetched and played.
        previewJob?.cancel()
        previewJob = vm.viewModelScope.launch {
            val file = synthesize(text, characterId) ?: return@launch
            // messageId null, so no message is marked as playing during a preview.
            play(file.path, null)
        }
    }

    fun stopCharacterPreview() {
        previewJob?.cancel()
        stopAudioPlayback()
    }

    /**
     * The text spoken in the character's voice: its ElevenLabs voice when settings hold an
     * ElevenLabs key, else its OpenAI voice preset through the active provider. Null when neither
     * is usable or the request failed; the error has then gone to the error flow.
     */
    private suspend fun synthesize(text: String, characterId: String?): File? {
        // With no characterId, or an unknown one, both voice fields are blank, so the else branch
        // reports the error.
        val character = characterId?.let { vm.characterRepository.getById(it) }
        val voiceId = character?.elevenLabsVoiceId.orEmpty()
        val preset = character?.openAiVoicePreset.orEmpty()
        val settings = vm.settingsRepository.current()
        // The active provider is looked up only when the character has a preset.
        val provider = if (preset.isNotBlank()) vm.modelRepository.getActive() else null
        return try {
            when {
                // ElevenLabs wins when both voices are set and the key exists; without a key, a
                // set preset falls through to the OpenAI route.
                voiceId.isNotBlank() && settings.elevenLabsApiKey.isNotBlank() ->
                    vm.container.ttsClient.elevenLabsSpeech(settings.elevenLabsBaseUrl, settings.elevenLabsApiKey, voiceId, text)
                provider != null -> vm.container.ttsClient.openAiSpeech(provider.baseUrl, provider.apiKey, preset, text)
                else -> null.also { vm._errorFlow.emit("该角色没有可用的语音：请设置 ElevenLabs 音色（并在设置中填写密钥）或 OpenAI 语音") }
            }
        } catch (e: IOException) {
            // Only IOException is turned into an error message here.
            vm._errorFlow.emit("语音合成失败：${e.message}")
            null
        }
    }

    private fun play(path: String, messageId: Long?) {
        // Releases any current message or preview player, so only one sound plays at a time.
        stopAudioPlayback()
        val mediaPlayer = MediaPlayer().apply {
            // prepareAsync returns at once; playback starts here, once preparation ends.
            setOnPreparedListener { it.start() }
            setOnCompletionListener { stopAudioPlayback() }
            setOnErrorListener { _, what, _ ->
                stopAudioPlayback()
                vm._errorFlow.tryEmit("播放失败（错误码 $what）")
            }
        }
        // Assigned before setDataSource so that the catch below can release this player through
        // stopAudioPlayback.
        player = mediaPlayer
        try {
            mediaPlayer.setDataSource(path)
            mediaPlayer.prepareAsync()
        } catch (e: IOException) {
            stopAudioPlayback()
            vm._errorFlow.tryEmit("播放失败：${e.message}")
            return
        }
        // Runs right after prepareAsync, before the audio has actually started.
        vm._uiState.update { it.copy(voice = it.voice.copy(playingMessageId = messageId)) }
    }
}
