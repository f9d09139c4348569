/*
 * Exercises the characters tab end to end under Robolectric. Tests seed cards through the
 * appContainer repositories, drive menus and dialogs by their visible labels, and check both the
 * screen and what the repositories store. Document pickers are answered by pick. It registers a
 * stream for a content uri on the shadow ContentResolver and returns that uri as the result of the
 * started activity, so exports write into cache files and imports read from them. Waits poll for
 * up to 20 seconds. waitUntil also drains the main looper, which checks on stored data need.
 */
package com.dradedex.app.characters

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dradedex.app.HanaApplication
import com.dradedex.app.MainActivity
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The characters tab through MainActivity: cards, their files, stories, opening a chat, the input bar. */
@RunWith(RobolectricTestRunner::class)
class CharactersTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<HanaApplication>()
    private val container get() = app.appContainer
    /**
     * Most of mia's fields hold non-default values, so assertSameCard and the export checks cover
     * them. Its id comes from the entity's default.
     */
    private val mia = CharacterCardEntity(
        name = "米娅", description = "图书馆管理员", greeting = "欢迎光临", scenario = "雨夜", systemPrompt = "说话轻柔",
        userPersona = "读者", tags = "温柔", modelId = "m1", temperature = 0.6f, openAiVoicePreset = "echo",
    )

    /**
     * Saves each card in turn, blocking until each is stored.
     */
    private fun seed(vararg characters: CharacterCardEntity) = runBlocking { characters.forEach { container.characterRepository.save(it) } }

    private fun characters() = runBlocking { container.characterRepository.getAll() }

    /**
     * Substring matching also finds text inside longer labels, such as "故事：雾港". With present =
     * false the wait ends only when no node shows the text.
     */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Waits, running the main looper (where the view model's coroutines resume), until the condition holds. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForToast(text: String) {
        // runCatching swallows the wait's timeout. The assertEquals below then reports which toast
        // text actually showed.
        runCatching { waitUntil { ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    /**
     * Matches the one editable node whose text or label contains label, then types text into it.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /** Opens the seeded card's menu and taps the item. */
    private fun cardMenu(item: String) {
        waitFor(mia.name)
        // One "更多" button is expected, so tests using this seed a single card.
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText(item).performClick()
    }

    private fun createMenu(item: String) {
        compose.onNodeWithContentDescription("创建").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** Answers the document picker the app started (of that action) with a document backed by the file. */
    private fun pick(action: String, file: File) {
        compose.waitForIdle()
        // The uri gets its content only from the stream registered on the shadow resolver; its
        // last segment is just the file's name.
        val uri = Uri.parse("content://documents/${file.name}")
        val resolver = shadowOf(app.contentResolver)
        // A create-document result is written to and an open-document result is read from, so each
        // action gets the matching stream.
        if (action == Intent.ACTION_CREATE_DOCUMENT) resolver.registerOutputStream(uri, file.outputStream()) else resolver.registerInputStream(uri, file.inputStream())
        val shadow = shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult
        // Checks that the app launched the expected picker before answering it.
        assertEquals(action, started.intent.action)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun import(file: File) {
        createMenu("Import character JSON")
        pick(Intent.ACTION_OPEN_DOCUMENT, file)
    }

    private fun file(name: String) = File(app.cacheDir, name)

    /** Same content, whatever the id and times. */
    private fun assertSameCard(expected: CharacterCardEntity, actual: CharacterCardEntity) =
        assertEquals(expected.copy(id = actual.id, createdAt = actual.createdAt, updatedAt = actual.updatedAt), actual)

    @Test
    fun createdCharacterShowsAndSurvivesARestart() {
        // Creating the card through the UI and then recreating the activity shows that the card is
        // reloaded from storage.
        createMenu("Create character")
        type("名称", "阿澈")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitFor("阿澈")
        compose.activityRule.scenario.recreate()
        waitFor("阿澈")
        assertEquals(listOf("阿澈"), characters().map { it.name })
    }

    @Test
    fun editShowsTheChangeAndSavesVoiceAndPersonaFlag() {
        seed(mia)
        cardMenu("编辑")
        // Clearing first leaves only the new description in the field.
        compose.onNode(hasSetTextAction() and hasText("描述")).performTextClearance()
        type("描述", "夜班管理员")
        // The voice row's label shows the current preset, echo. Picking "nova" replaces it.
        compose.onNodeWithText("OpenAI 声音：echo").performScrollTo().performClick()
        compose.onNodeWithText("nova").performClick()
        // The persona toggle is saved in settings under the card's id, not on the card itself.
        compose.onNodeWithText("回复时参考我的人设").performScrollTo().performClick()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitFor("夜班管理员")
        // The card write finishes asynchronously, so the looper is drained until the stored preset
        // reads nova.
        waitUntil { characters().single().openAiVoicePreset == "nova" }
        val settings = runBlocking { container.settingsRepository.current() }
        assertEquals(true, settings.characterPersonaResponseEnabled[mia.id])
    }

    @Test
    fun deleteRemovesTheCardAndItsConversations() {
        seed(mia)
        // This conversation belongs to the card and must be removed along with it.
        runBlocking { container.conversationRepository.save(ConversationEntity(title = "旧对话", characterId = mia.id)) }
        waitFor("旧对话")
        cardMenu("删除")
        waitFor(mia.name, present = false)
        waitFor("旧对话", present = false)
        // The repository, not only the screen, must hold no conversation for the deleted card.
        assertTrue(runBlocking { container.conversationRepository.getForCharacter(mia.id) }.isEmpty())
    }

    @Test
    fun duplicateAddsASecondCardWithTheSameContent() {
        seed(mia)
        cardMenu("复制")
        // Both cards carry the same name, so two nodes show it.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(mia.name).fetchSemanticsNodes().size == 2 }
        // The copy gets its own id; assertSameCard ignores id and times when comparing content.
        val copy = characters().single { it.id != mia.id }
        assertSameCard(mia, copy)
    }

    @Test
    fun exportJsonWritesTheCharacter() {
        seed(mia)
        cardMenu("导出 JSON")
        val json = file("mia.json")
        pick(Intent.ACTION_CREATE_DOCUMENT, json)
        waitForToast("角色已导出")
        // The export is the card as one JSON object whose keys are the entity's field names.
        val written = JSONObject(json.readText())
        assertEquals(mia.name, written.getString("name"))
        assertEquals(mia.greeting, written.getString("greeting"))
        assertEquals(mia.openAiVoicePreset, written.getString("openAiVoicePreset"))
    }

    @Test
    fun pngCardImportsBackAsTheSameCharacter() {
        seed(mia)
        cardMenu("导出 PNG 卡片")
        val png = file("mia.png")
        pick(Intent.ACTION_CREATE_DOCUMENT, png)
        waitForToast("角色已导出")
        // The bytes are read as ISO-8859-1 so each byte maps to one char. The first four must
        // match the PNG signature's start.
        assertEquals("\u0089PNG", String(png.readBytes(), 0, 4, Charsets.ISO_8859_1))
        import(png)
        // Importing that PNG creates a second card whose content equals mia's.
        waitForToast("已导入角色：米娅")
        assertSameCard(mia, characters().single { it.id != mia.id })
    }

    @Test
    fun importNamesTheCharacterAndRejectsFilesWithoutOne() {
        import(file("card.json").apply { writeText("""{"name":"洛洛","greeting":"嗨"}""") })
        // A JSON object that only has a name and a greeting is enough to import a card.
        waitForToast("已导入角色：洛洛")
        waitFor("洛洛")
        // Not JSON, JSON without a name, and a PNG without the "chara" chunk.
        val plainPng = file("plain.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Each invalid file is imported on its own after a toast reset, so a failure toast from an
        // earlier file cannot satisfy the wait.
        listOf(file("notes.txt").apply { writeText("只是笔记") }, file("x.json").apply { writeText("""{"greeting":"嗨"}""") }, plainPng)
            .forEach { notACard ->
                ShadowToast.reset()
                import(notACard)
                waitForToast("角色导入失败")
            }
        // None of the three rejected files added a card.
        assertEquals(listOf("洛洛"), characters().map { it.name })
    }

    @Test
    fun storyShowsAmongTheConversations() {
        // A story is saved as a card named after the story, with the opening line as its greeting.
        // Its conversation shows on the list as "故事：" followed by the name.
        createMenu("Create story")
        type("故事名", "雾港")
        type("开场白", "雾笛响起")
        compose.onNodeWithText("创建").performScrollTo().performClick()
        waitFor("故事：雾港")
        assertEquals("雾笛响起", characters().single { it.name == "雾港" }.greeting)
    }

    @Test
    fun tappingACardOpensItsChat() {
        seed(mia)
        waitFor(mia.name)
        compose.onNodeWithText(mia.name).performClick()
        // Opening the chat shows the card's greeting.
        waitFor(mia.greeting)
    }

    @Test
    fun listInputBarSendsAndTheFirstImageTapArmsImageMode() {
        seed(mia)
        // Opening the chat selects its conversation; back returns to the list.
        waitFor(mia.name)
        compose.onNodeWithText(mia.name).performClick()
        waitFor(mia.greeting)
        // Back returns to the list, where the "搜索角色" field marks the list screen.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("搜索角色")
        fun messages() = runBlocking {
            container.conversationRepository.getForCharacter(mia.id).flatMap { container.messageRepository.getMessages(it.id) }
        }
        fun userTexts() = messages().filter { it.role == "user" }.map { it.text }
        // The list's input bar sends to the card's conversation.
        type("输入消息", "你好")
        compose.onNodeWithContentDescription("发送").performClick()
        // The reply (here an error: no provider) ends the sending.
        waitUntil { userTexts() == listOf("你好") && messages().size == 2 }

        type("输入消息", "一只猫")
        // The first tap on the image button only switches image mode on; the typed text is not
        // sent yet.
        compose.onNodeWithContentDescription("生成图片").performClick()
        compose.onNodeWithContentDescription("生成图片（已开启）").assertExists()
        assertEquals(listOf("你好"), userTexts())
        // With the mode on, a tap sends the typed text as the next user message.
        compose.onNodeWithContentDescription("生成图片（已开启）").performClick()
        waitUntil { userTexts() == listOf("你好", "一只猫") }
    }
}
