/*
 * Runs the character chat through MainActivity against a local StandInServer that records every
 * request. Tests can therefore check both the screen and the JSON the app posted to
 * /v1/chat/completions. Each test seeds the character and a provider at the server, opens the chat
 * from the characters tab, and then sends through the input bar or acts on stored messages through
 * their menus. The server's reply contains "收到「…」" around the user's text, and send waits for that
 * before the next step. The ChatViewModel is fetched from the activity to read isSending and the
 * selected conversation.
 */
package com.dradedex.app.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import com.dradedex.app.ChatViewModelFactory
import com.dradedex.app.HanaApplication
import com.dradedex.app.MainActivity
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import com.dradedex.app.data.settings.PreferencesEdit
import com.dradedex.app.data.settings.SettingsRepository
import com.dradedex.app.data.settings.searchSettingsEdit
import com.dradedex.app.data.settings.selectedModelEdit
import com.dradedex.app.data.settings.streamEnabledEdit
import com.dradedex.app.viewmodel.ChatViewModel
import com.dradedex.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The character chat through MainActivity, against the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
class CharacterChatTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server starts when the test instance is built, before the rule launches the activity.
     * stop() shuts it down after each test.
     */
    private val server = StandInServer().start()
    private val container get() = ApplicationProvider.getApplicationContext<HanaApplication>().appContainer
    /**
     * The greeting and the system prompt are checked in the request bodies below.
     */
    private val character = CharacterCardEntity(name = "小花", greeting = "喵～你来啦", systemPrompt = "你是一只橘猫")

    @After
    fun stop() = server.stop()

    /** The character and a provider at the stand-in. */
    private fun seed(key: String = server.apiKey) = runBlocking {
        container.characterRepository.save(character)
        container.modelRepository.add("替身", "${server.baseUrl}/v1", key)
    }

    /** Messages, user and reply in turn ("ERR…" a failed reply), stored in the conversation. */
    private fun addMessages(conversationId: String, vararg texts: String) = runBlocking {
        // Even indexes are user messages and odd ones are replies. Timestamps 1000, 1001 and so on
        // keep them in that order.
        texts.forEachIndexed { i, text ->
            container.messageRepository.insert(
                ChatMessageEntity(conversationId = conversationId, role = if (i % 2 == 0) "user" else "assistant", text = text,
                    completionStatus = if (text.startsWith("ERR")) "error" else "finished", timestamp = 1_000L + i)
            )
        }
    }

    /** Seeds, opens the chat (which creates the character's conversation) and fills it. */
    private fun openWith(vararg texts: String): String {
        seed()
        openChat()
        // Opening the chat created exactly one conversation for the character; single() fails if
        // there are none or several.
        val id = runBlocking { container.conversationRepository.getForCharacter(character.id).single().id }
        addMessages(id, *texts)
        // Waiting for the last text shows that the inserted messages reached the screen.
        waitForText(texts.last())
        return id
    }

    private fun settings(edit: PreferencesEdit) = runBlocking { container.settingsRepository.update(edit) }

    /** Waits for a condition on stored data; idling lets the main thread's coroutines run meanwhile. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    private fun waitForText(text: String, present: Boolean = true) = waitFor {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * The same activity and factory return the activity's existing ChatViewModel, so its uiState
     * is the one the screen shows.
     */
    private val chat get() = ViewModelProvider(compose.activity, ChatViewModelFactory(container))[ChatViewModel::class.java]

    /** Taps the character's card on the characters tab, then waits for its conversation to show. */
    private fun openChat() {
        waitForText(character.name)
        // Several nodes may show the name; the first one is tapped.
        compose.onAllNodesWithText(character.name)[0].performClick()
        waitForText(character.greeting)
        // The selected conversation must belong to this character, not just be any conversation.
        waitFor {
            chat.uiState.value.let { s -> s.conversations.any { it.id == s.selectedConversationId && it.characterId == character.id } }
        }
        // The provider's models are fetched when it becomes active; until then no model is chosen.
        waitFor { runBlocking { container.settingsRepository.current().selectedModel.isNotBlank() } }
    }

    /** Types into the input bar, the first text field (an open sheet's come after it). */
    private fun type(text: String) {
        // Clearing first drops the field's earlier text. Whitespace-only input is typed as given.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
    }

    private fun send(text: String) {
        type(text)
        compose.onNodeWithContentDescription("发送").performClick()
        waitForText("收到「$text」")
        // The reply is stored just before sending ends; the next message waits for that.
        waitFor { !chat.uiState.value.isSending }
    }

    /**
     * The bodies of the recorded chat requests, parsed as JSON in the order they were sent.
     */
    private fun chatRequests() = server.requests.filter { it.path == "/v1/chat/completions" }.map { JSONObject(it.body) }

    /**
     * The request's first message is the system message that carries the prompt.
     */
    private fun systemPrompt(request: JSONObject) = request.getJSONArray("messages").getJSONObject(0).getString("content")

    private fun stored(conversationId: String? = null) = runBlocking {
        // With no id given, the character's first conversation is read.
        val id = conversationId ?: container.conversationRepository.getForCharacter(character.id).first().id
        container.messageRepository.getMessages(id)
    }

    private fun tapMessage(text: String, action: String) {
        // Tapping the message opens its action menu, and then the named action is tapped.
        compose.onAllNodesWithText(text, substring = true)[0].performClick()
        compose.onNodeWithText(action).performClick()
    }

    private fun openSettingsItem(item: String) {
        // "设置 ✓" opens the chat's settings sheet, which also lists the conversations.
        compose.onNodeWithText("设置 ✓").performClick()
        compose.onNodeWithText(item).performScrollTo().performClick()
    }

    @Test
    fun sendShowsTheReplyStreamedAndWholeAndStoresBoth() {
        seed()
        openChat()
        send("今天天气如何")
        // So far there is exactly one request, and it is streamed with the settings as seeded.
        val first = chatRequests().single()
        assertTrue(first.getBoolean("stream"))
        assertTrue(systemPrompt(first).contains("你是一只橘猫"))
        // The greeting opens the history, before the user's message.
        assertEquals("喵～你来啦", first.getJSONArray("messages").getJSONObject(1).getString("content"))

        // Turning streaming off changes the next request's stream flag without reopening the chat.
        settings(streamEnabledEdit(false))
        send("那明天呢")
        assertFalse(chatRequests().last().getBoolean("stream"))
        // Two rounds leave four stored messages, alternating user and assistant.
        waitFor { stored().size == 4 }
        val messages = stored()
        assertEquals(listOf("user", "assistant", "user", "assistant"), messages.map { it.role })
        assertTrue(messages.all { it.completionStatus == "finished" })
        assertTrue(messages[3].text.contains("收到「那明天呢」"))
        // Each finished round is a moment of the character's story, newest first.
        waitFor { runBlocking { container.settingsRepository.current() }.characterStoryLogs[character.id].orEmpty().size == 2 }
        // Index 0 is the newest round, and it is labelled with its user text.
        assertEquals("那明天呢", runBlocking { container.settingsRepository.current() }.characterStoryLogs.getValue(character.id)[0].label)
    }

    @Test
    fun emptyInputSendsNothing() {
        seed()
        openChat()
        // A whitespace-only input: the send tap must store nothing and request nothing.
        type("   ")
        compose.onNodeWithContentDescription("发送").performClick()
        // A real message after it is then the only one stored and sent.
        send("真正的消息")
        waitFor { stored().size == 2 }
        assertEquals(listOf("真正的消息"), stored().filter { it.role == "user" }.map { it.text })
        // A single request shows that the blank input was never posted.
        assertEquals(1, chatRequests().size)
    }

    @Test
    fun regenerateReplacesTheLastReply() {
        openWith("讲个笑话", "旧的回复")
        // Regenerating asks again for the last user message and replaces the old reply instead of
        // adding a third message.
        tapMessage("旧的回复", "重新生成")
        waitForText("收到「讲个笑话」")
        waitForText("旧的回复", present = false)
        waitFor { stored().size == 2 }
        assertEquals(listOf("讲个笑话"), stored().filter { it.role == "user" }.map { it.text })
        assertTrue(stored()[1].text.contains("收到「讲个笑话」"))
    }

    @Test
    fun editChangesAMessage() {
        openWith("原来的话", "回复")
        tapMessage("原来的话", "编辑")
        // The dialog's field comes after the input bar's.
        val fields = compose.onAllNodes(hasSetTextAction())
        // The last editable node is the edit dialog's field.
        val last = fields.fetchSemanticsNodes().size - 1
        fields[last].performTextClearance()
        fields[last].performTextInput("改过的话")
        compose.onNodeWithText("保存").performClick()
        waitForText("改过的话")
        // The edited text is stored in place of the original first message.
        assertEquals("改过的话", stored()[0].text)
    }

    @Test
    fun deleteRemovesOneMessage() {
        openWith("第一句", "第二句")
        // Only the chosen reply is deleted; the user message before it stays.
        tapMessage("第二句", "删除")
        waitForText("第二句", present = false)
        assertEquals(listOf("第一句"), stored().map { it.text })
    }

    @Test
    fun retrySendsTheLastUserMessageAgain() {
        openWith("再试一次", "ERR 服务器忙")
        // Retry resends the last user message. The failed reply is replaced, which leaves two
        // messages and no error status.
        tapMessage("ERR 服务器忙", "重试")
        waitForText("收到「再试一次」")
        waitFor { stored().size == 2 }
        assertEquals(listOf("再试一次"), stored().filter { it.role == "user" }.map { it.text })
        assertTrue(stored().none { it.completionStatus == "error" })
        // A failed reply is not sent back to the provider.
        assertTrue(chatRequests().single().getJSONArray("messages").toString().contains("ERR").not())
    }

    @Test
    fun clearEmptiesTheConversationButKeepsTheGreeting() {
        openWith("要清掉的话", "回复")
        // Clearing needs a confirmation tap in a dialog.
        openSettingsItem("清空对话")
        compose.onNodeWithText("确认清空").performClick()
        waitForText("要清掉的话", present = false)
        // The greeting still shows while nothing is stored, so it is not one of the stored
        // messages.
        compose.onNodeWithText(character.greeting).assertExists()
        assertTrue(stored().isEmpty())
    }

    @Test
    fun switchingConversationShowsTheOtherOnesMessages() {
        openWith("第一段对话的话")
        // A second conversation for the same character, of type "character". The settings sheet
        // lists it by its title.
        val other = ConversationEntity(title = "第二段对话", characterId = character.id, conversationType = "character")
        runBlocking { container.conversationRepository.save(other) }
        addMessages(other.id, "第二段对话的话")
        compose.onNodeWithText("设置 ✓").performClick()
        // Selecting it in the sheet swaps the shown messages.
        compose.onNodeWithText("第二段对话").performScrollTo().performClick()
        waitForText("第二段对话的话")
        waitForText("第一段对话的话", present = false)
    }

    @Test
    fun changedTemperatureAndModelReachTheRequest() {
        seed()
        openChat()
        openSettingsItem("生成参数")
        // The model field and the temperature slider are in the "生成参数" sheet. SetProgress sets the
        // slider to 0.3 directly.
        compose.onNode(hasSetTextAction() and hasText("模型")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("模型")).performTextInput("custom-model")
        compose.onNodeWithContentDescription("温度").performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        compose.onNodeWithText("应用").performScrollTo().performClick()
        // The chosen model is saved on the conversation, and the wait reads it from there.
        waitFor { runBlocking { container.conversationRepository.getForCharacter(character.id) }.first().model == "custom-model" }
        send("换个模型")
        val request = chatRequests().last()
        assertEquals("custom-model", request.getString("model"))
        assertEquals(0.3, request.getDouble("temperature"), 1e-6)
        // The screen shows the model and temperature from the reply in the form "[custom-model ·
        // t=0.3]".
        waitForText("[custom-model · t=0.3]")
    }

    @Test
    fun creativePresetReachesTheRequestOnlyWhileOn() {
        seed()
        // The preset text is set before the chat opens. It only reaches the prompt once the
        // per-character switch is turned on.
        settings { it[SettingsRepository.KEY_CREATIVE_PRESET_TEXT] = "文风：古典小说" }
        openChat()
        send("开场")
        assertFalse(systemPrompt(chatRequests().last()).contains("古典小说"))
        compose.onNodeWithText("设置 ✓").performClick()
        compose.onNodeWithContentDescription("启用创作预设").performClick()
        waitFor { runBlocking { container.settingsRepository.current() }.characterCreativePresetEnabled[character.id] == true }
        compose.onNodeWithText("创作预设 ON").assertExists()
        send("继续")
        // The system prompt then carries the preset text under its heading line.
        assertTrue(systemPrompt(chatRequests().last()).contains("创作预设（仅用于角色）：\n文风：古典小说"))
    }

    @Test
    fun pickingAnotherProvidersModelSendsToThatProvider() {
        // A second server with its own key. The chat request must reach this server, not the first
        // one.
        val other = StandInServer().apply { apiKey = "sk-other" }.start()
        seed()
        runBlocking {
            val id = container.modelRepository.add("备用", "${other.baseUrl}/v1", other.apiKey)
            // Giving it a model list lets "other-pro" appear in the model switcher.
            container.modelRepository.replaceModels(id, listOf("other-pro"))
        }
        openChat()
        openSettingsItem("切换模型")
        compose.onNodeWithText("other-pro").performClick()
        // Picking another provider's model makes that provider the active one.
        waitFor { runBlocking { container.modelRepository.getActive() }?.name == "备用" }
        send("换个服务商")
        assertEquals("other-pro", JSONObject(other.requests.single { it.path == "/v1/chat/completions" }.body).getString("model"))
        other.stop()
    }

    @Test
    fun webSearchResultsReachTheRequestOnlyWhileOn() {
        seed()
        // Search points at the same server but starts switched off; the chat's "联网" toggle turns
        // it on.
        settings(searchSettingsEdit(server.baseUrl, server.apiKey, false))
        openChat()
        send("猫粮推荐")
        assertTrue(server.requests.none { it.path == "/search" })
        compose.onNodeWithText("联网 OFF").performClick()
        waitForText("联网 ON")
        send("猫砂推荐")
        // With search on, the user's text is posted to /search as query, and the results are added
        // to the system prompt.
        assertEquals("猫砂推荐", JSONObject(server.requests.single { it.path == "/search" }.body).getString("query"))
        assertTrue(systemPrompt(chatRequests().last()).contains("「猫砂推荐」搜索结果 1"))
    }

    @Test
    fun aRefusedRequestShowsTheServersErrorText() {
        seed(key = "sk-wrong-key")
        runBlocking {
            // A model is named, so the refusal comes from the chat request itself.
            val provider = container.modelRepository.getActive()!!
            // Naming a model up front skips the model fetch, so the chat request is the first call
            // the wrong key is sent with.
            container.modelRepository.replaceModels(provider.id, listOf("any-model"))
            container.settingsRepository.update(selectedModelEdit("any-model"))
        }
        openChat()
        type("你好")
        compose.onNodeWithContentDescription("发送").performClick()
        // The chat shows the error text from the server's refusal.
        waitForText("Incorrect API key provided")
        waitFor { stored().any { it.completionStatus == "error" } }
        assertTrue(server.requests.any { it.path == "/v1/chat/completions" })
    }
}
