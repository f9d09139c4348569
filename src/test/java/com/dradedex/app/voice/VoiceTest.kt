/*
 * Checks voice features through the running app: speaking a reply, a character's preview, the
 * ElevenLabs voice list and speech input. Before the activity starts, the outer rule registers a
 * speech recognition service and lets every ShadowMediaPlayer play, recording each created player.
 * Speech requests go to a StandInServer, or in one test to a slow loopback server of the test's
 * own. ViewModels are read from the activity to check state the screen does not show. playing()
 * idles the main looper so player callbacks have run before each check.
 */
package com.dradedex.app.voice

import android.content.ComponentName
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dradedex.app.HanaApplication
import com.dradedex.app.MainActivity
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import com.dradedex.app.data.settings.SettingsRepository
import com.dradedex.app.viewmodel.ChatViewModel
import com.dradedex.app.viewmodel.SettingsViewModel
import com.dradedex.stubs.StandInServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    /**
     * Not a rule on its own: the RuleChain runs it inside the setup resource, so the shadows are
     * in place before the activity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Holds every player the app creates, in order. Its size and last entry show whether a new
     * player was made.
     */
    private val players = mutableListOf<MediaPlayer>()

    /** Before the app starts: a speech service on the device, and a media player that plays anything. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<HanaApplication>()
            val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
            shadowOf(app.packageManager).apply {
                addServiceIfNotPresent(service)
                // A service with the recognition interface lets the app find speech recognition
                // available on the device.
                addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
            }
            // Every data source is given a length of 60 seconds and no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(60_000, 0) }
            ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        }
    }).around(compose)

    /**
     * Started when the test instance is built, once per test, and closed in stop.
     */
    private val server = StandInServer().start()
    private val container = ApplicationProvider.getApplicationContext<HanaApplication>().appContainer
    private fun chatVm() = ViewModelProvider(compose.activity)[ChatViewModel::class.java]

    @After
    fun stop() = server.stop()

    /** A character with a conversation holding one reply. */
    private fun character(name: String, elevenLabsVoiceId: String = "", openAiVoicePreset: String = "") = runBlocking {
        // A preview speaks the greeting. The single assistant reply is the text that the reply
        // menu opens on.
        val character = CharacterCardEntity(name = name, greeting = "$name 来了", elevenLabsVoiceId = elevenLabsVoiceId, openAiVoicePreset = openAiVoicePreset)
        container.characterRepository.save(character)
        val conversation = ConversationEntity(title = name, characterId = character.id, conversationType = "character")
        container.conversationRepository.save(conversation)
        container.messageRepository.insert(ChatMessageEntity(conversationId = conversation.id, role = "assistant", text = "今晚的星星很亮"))
        character
    }

    private fun elevenLabsKey() = runBlocking {
        container.settingsRepository.update {
            // Points both the ElevenLabs key and address at the server, so its speech requests are
            // recorded there.
            it[SettingsRepository.KEY_ELEVENLABS_API_KEY] = server.apiKey
            it[SettingsRepository.KEY_ELEVENLABS_BASE_URL] = server.baseUrl
        }
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /** The latest player plays; the main looper runs first, as the app's callbacks arrive there. */
    private fun playing(): Boolean {
        ShadowLooper.idleMainLooper()
        // False while the app has created no player.
        return players.lastOrNull()?.let { shadowOf(it).state == State.STARTED } == true
    }

    private fun openChat(name: String) {
        waitFor(name)
        compose.onAllNodesWithText(name)[0].performClick()
        waitFor("今晚的星星很亮")
    }

    /** Opens the reply's menu (again, until it shows) and picks the item; idling first keeps a tap from closing an opening menu. */
    private fun replyMenu(item: String) {
        compose.waitUntil(20_000) {
            compose.waitForIdle()
            // The reply is clicked only while the item is missing, so a menu that is already open
            // is not toggled shut.
            if (compose.onAllNodesWithText(item).fetchSemanticsNodes().isEmpty()) click("今晚的星星很亮")
            compose.waitForIdle()
            compose.onAllNodesWithText(item).fetchSemanticsNodes().isNotEmpty()
        }
        click(item)
    }

    private fun openEditor(name: String) {
        waitFor(name)
        compose.onNodeWithContentDescription("更多").performClick()
        click("编辑")
        waitFor("试听声音")
    }

    @Test
    fun speakingAReplyPlaysItsAudioInTheCharactersVoiceAndStopEndsIt() {
        elevenLabsKey()
        character("Aria", elevenLabsVoiceId = "v-aria")
        openChat("Aria")
        replyMenu("朗读")
        compose.waitUntil(20_000) { playing() }
        // single also fails if more than one speech request was sent.
        val request = server.requests.single { it.path.startsWith("/v1/text-to-speech/") }
        assertEquals("/v1/text-to-speech/v-aria", request.path)
        assertEquals("今晚的星星很亮", JSONObject(request.body).getString("text"))
        // The message gains its audio path once the returned audio has been saved.
        compose.waitUntil(20_000) { chatVm().uiState.value.messages.single().audioPath != null }
        val audioPath = chatVm().uiState.value.messages.single().audioPath!!
        assertEquals(DataSource.toDataSource(audioPath), shadowOf(players.last()).dataSource)

        replyMenu("停止播放")
        // Stopping releases the player, which leaves its shadow in the END state.
        assertEquals(State.END, shadowOf(players.last()).state)
        assertEquals(null, chatVm().uiState.value.voice.playingMessageId)

        // The kept audio plays again without asking the server.
        replyMenu("播放语音")
        compose.waitUntil(20_000) { playing() }
        // Two players now exist: the stopped one and the one replaying the saved file.
        assertEquals(2, players.size)
        assertEquals(1, server.requests.count { it.path.startsWith("/v1/text-to-speech/") })
    }

    @Test
    fun aCharactersPreviewPlaysItsOwnVoice() {
        // The preview uses the provider's speech route, so a provider at the server's /v1 is added
        // first.
        runBlocking { container.modelRepository.add("Stand-in", "${server.baseUrl}/v1", server.apiKey) }
        character("Bo", openAiVoicePreset = "nova")
        openEditor("Bo")
        compose.onNodeWithText("试听声音").performScrollTo().performClick()
        compose.waitUntil(20_000) { playing() }
        val body = JSONObject(server.requests.single { it.path == "/v1/audio/speech" }.body)
        // The preview sends the preset as the voice and the greeting as the input.
        assertEquals("nova" to "Bo 来了", body.getString("voice") to body.getString("input"))
        compose.onNodeWithText("停止试听").performScrollTo().performClick()
        assertEquals(State.END, shadowOf(players.single()).state)
    }

    @Test
    fun stoppingAPreviewWhileItsAudioLoadsKeepsItFromPlaying() {
        // asked opens when the request reaches the slow server. answer holds the reply back until
        // the preview has been stopped.
        val asked = CountDownLatch(1)
        val answer = CountDownLatch(1)
        // A speech server of its own on loopback, that answers only when the test lets it.
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/v1/audio/speech") { exchange ->
                asked.countDown()
                // The wait is capped at 20 seconds, so the handler thread is released even if the
                // test fails before counting down.
                answer.await(20, TimeUnit.SECONDS)
                exchange.sendResponseHeaders(200, 4)
                exchange.responseBody.use { it.write(byteArrayOf(1, 2, 3, 4)) }
            }
            start()
        }
        try {
            runBlocking { container.modelRepository.add("Slow", "http://127.0.0.1:${slow.address.port}/v1", "sk-slow") }
            character("Fay", openAiVoicePreset = "nova")
            openEditor("Fay")
            compose.onNodeWithText("试听声音").performScrollTo().performClick()
            // Real time passes while the app's main looper runs, until the request arrives.
            for (i in 0 until 200) if (asked.await(100, TimeUnit.MILLISECONDS)) break else compose.waitForIdle()
            // Zero means the request really arrived, rather than the loop running out.
            assertEquals(0L, asked.count)
            compose.onNodeWithText("停止试听").performScrollTo().performClick()
            answer.countDown()
            // The audio arrives and is kept; nothing plays it.
            val audioDir = File(container.context.filesDir, "tts_audio")
            // A saved file shows that the response was handled after the stop.
            compose.waitUntil(20_000) { audioDir.listFiles().orEmpty().isNotEmpty() }
            // Half a second of real time, then both idles, give any late play call its chance to
            // run before the check.
            Thread.sleep(500)
            compose.waitForIdle()
            ShadowLooper.idleMainLooper()
            assertTrue(players.isEmpty())
        } finally {
            slow.stop(0)
        }
    }

    @Test
    fun withAnElevenLabsKeyTheVoiceListLoads() {
        elevenLabsKey()
        // The id is the hash of the key followed by "#2", written as eight hex digits. For that
        // id, the editor is expected to show voice 2 labelled with the key's last four characters.
        val voiceId = "%08x".format("${server.apiKey}#2".hashCode())
        character("Cy", elevenLabsVoiceId = voiceId)
        val settings = ViewModelProvider(compose.activity)[SettingsViewModel::class.java]
        // Waits until the settings ViewModel holds the key, so the editor opens with the key in
        // place.
        compose.waitUntil(20_000) { settings.uiState.value.elevenLabsApiKey.isNotBlank() }
        openEditor("Cy")
        waitFor("ElevenLabs 声音：声音2-${server.apiKey.takeLast(4)}")
        assertEquals(3, settings.uiState.value.elevenLabsVoices.size)
    }

    @Test
    fun withNoVoiceConfiguredTheErrorShows() {
        character("Dee")
        openChat("Dee")
        replyMenu("朗读")
        // This character has neither an ElevenLabs voice nor an OpenAI preset.
        waitFor("该角色没有可用的语音：请设置 ElevenLabs 音色（并在设置中填写密钥）或 OpenAI 语音")
        assertTrue(players.isEmpty())
    }

    @Test
    fun speechInputPutsTheRecognisedTextIntoTheInputAndTogglingAgainStops() {
        character("Eve")
        // The list's input bar only says that speech is not available there.
        compose.onNodeWithContentDescription("语音输入").performClick()
        assertEquals("语音识别不可用", ShadowToast.getTextOfLatestToast())

        openChat("Eve")
        compose.onNodeWithContentDescription("语音输入").performClick()
        // The first tap starts listening, and the recognizer is given a recognise-speech intent.
        assertTrue(chatVm().uiState.value.voice.isListening)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.lastRecognizerIntent.action)
        compose.onNodeWithContentDescription("语音输入").performClick()
        assertTrue(!chatVm().uiState.value.voice.isListening)

        // Results that arrive after listening has stopped still fill the input field.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("明天见")) })
        waitFor("明天见")
        assertEquals("明天见", chatVm().uiState.value.input)
    }
}
