/*
 * Exercises backup export and import through the settings page. seed fills the app through its
 * repositories with two characters, one conversation holding one message, one provider with a
 * fetched model, and a key in settings. export and import tap the buttons and answer the document
 * picker with files in the cache directory. The assertions then read the exported JSON or the
 * database. pickFile resets toasts before it answers, so each waitForToast sees only the toast
 * from the step just taken.
 */
package com.dradedex.app.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dradedex.app.MainActivity
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import com.dradedex.app.data.settings.applyApiKey
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val alice = CharacterCardEntity(name = "Alice")
    private val bob = CharacterCardEntity(name = "Bob")
    /**
     * The keyed export goes to the second file, so it does not overwrite the plain export that was
     * read earlier in the same test.
     */
    private val file = File(container.context.cacheDir, "backup.json")
    private val keysFile = File(container.context.cacheDir, "backup-keys.json")

    private fun seed() = runBlocking {
        container.characterRepository.save(alice)
        container.characterRepository.save(bob)
        val conversation = ConversationEntity(title = "与 Alice", characterId = alice.id, conversationType = "character")
        container.conversationRepository.save(conversation)
        container.messageRepository.insert(ChatMessageEntity(conversationId = conversation.id, role = "user", text = "早"))
        val provider = container.modelRepository.add("Stand-in", "http://127.0.0.1:1/v1", "sk-provider")
        container.modelRepository.replaceModels(provider, listOf("m-fetched"))
        container.settingsRepository.update { applyApiKey(it, "sk-settings") }
    }

    /**
     * The toast wait means the app has finished writing before the file is read back and parsed.
     */
    private fun export(to: File = file): JSONObject {
        compose.clickText("创建备份")
        compose.pickFile(to, write = true)
        compose.waitForToast("备份已导出")
        return JSONObject(to.readText())
    }

    /**
     * Does not wait, because the outcome varies. With characters present, a preview dialog
     * follows. With none, the import runs at once. Each caller waits for its own outcome.
     */
    private fun import(from: File = file) {
        compose.clickText("导入备份")
        compose.pickFile(from)
    }

    /**
     * Sorted so that the assertions do not depend on the order the repository returns.
     */
    private fun characterNames() = runBlocking { container.characterRepository.getAll().map { it.name }.sorted() }

    @Test
    fun theBackupHoldsApiKeysAndCachesOnlyWhenAsked() {
        seed()
        compose.openSettings()
        val plain = export()
        assertEquals(listOf("Alice", "Bob"), List(2) { plain.getJSONArray("characters").getJSONObject(it).getString("name") }.sorted())
        // Without the key option, the provider stays in the backup with an empty key. The settings
        // key is left out entirely, and no models array is written.
        assertEquals("", plain.getJSONArray("providers").getJSONObject(0).getString("apiKey"))
        assertFalse(plain.getJSONObject("settings").has("api_key"))
        assertFalse(plain.has("models"))

        // Turning on both options changes the next export: it gains the models array and both
        // keys.
        compose.clickText("包含 API 密钥")
        compose.clickText("包含运行缓存（已拉取的模型列表）")
        val withKeys = export(keysFile)
        assertEquals("m-fetched", withKeys.getJSONArray("models").getJSONObject(0).getString("name"))
        assertEquals("sk-provider", withKeys.getJSONArray("providers").getJSONObject(0).getString("apiKey"))
        assertEquals("sk-settings", withKeys.getJSONObject("settings").getString("api_key"))
    }

    @Test
    fun importPreviewsThenRestoresOnConfirmAndSkipsExistingCharacters() {
        seed()
        compose.openSettings()
        val backup = export()
        runBlocking { container.characterRepository.delete(bob.id) }
        import()
        val conversations = backup.getJSONArray("conversations").length()
        // The conversation count is taken from the exported JSON rather than fixed. The character
        // count is 2 because the backup was made before Bob was deleted.
        compose.waitForText("备份包含 2 个角色、$conversations 个对话、1 条消息", substring = true)
        assertEquals(listOf("Alice"), characterNames())
        compose.clickText("确认导入")
        // Alice still existed, so one character is reported as skipped and only Bob is restored.
        compose.waitForToast("备份已导入 · 跳过 1 个已存在的角色")
        assertEquals(listOf("Alice", "Bob"), characterNames())
        // The conversation was there already, so its message is not doubled.
        assertEquals(1, runBlocking { container.database.messageDao().getAll().size })
    }

    @Test
    fun cancelChangesNothingAndANonBackupFileIsAnError() {
        seed()
        compose.openSettings()
        export()
        runBlocking { container.characterRepository.delete(bob.id) }
        import()
        compose.clickText("取消导入")
        // The confirm button leaving the tree shows that the preview closed without importing.
        compose.waitFor { compose.onAllNodesWithText("确认导入").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("Alice"), characterNames())

        // This is valid JSON, but it lacks a backup's content, so the app must reject it as an
        // invalid backup.
        val notes = File(container.context.cacheDir, "notes.json").apply { writeText("{\"title\":\"购物清单\"}") }
        import(notes)
        compose.waitForToast("不是有效的备份文件")
    }

    @Test
    fun anAppWithoutCharactersTakesTheBackupWithoutAPreview() {
        seed()
        compose.openSettings()
        export()
        // Deleting both characters leaves the app with none, which makes the import skip the
        // preview.
        runBlocking { listOf(alice, bob).forEach { container.characterRepository.delete(it.id) } }
        import()
        compose.waitForToast("备份已导入")
        assertEquals(listOf("Alice", "Bob"), characterNames())
        assertEquals(1, runBlocking { container.database.messageDao().getAll().size })
        assertTrue(compose.onAllNodesWithText("确认导入").fetchSemanticsNodes().isEmpty())
        // The provider with the same name and address stays single.
        assertEquals(1, runBlocking { container.modelRepository.getAll().size })
    }
}
