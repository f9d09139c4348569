/*
 * Drives the memory bank page in settings through Compose under Robolectric, and checks both what
 * the page shows and what memoryRepository stores. Tests seed entries straight into the repository
 * and open the page through the settings tab. Because list updates arrive asynchronously, they
 * wait on visible text. Export and import go through the document picker, which answerPicker
 * answers with a content URI that the shadow content resolver maps to a local file. The outcome of
 * both is read from the latest toast.
 */
package com.dradedex.app.memory

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dradedex.app.HanaApplication
import com.dradedex.app.MainActivity
import com.dradedex.app.data.db.entity.MemoryEntryEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class MemoryBankTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<HanaApplication>()
    private val memories get() = app.appContainer.memoryRepository

    // Later titles are newer, so the list (newest first) shows them first.
    private fun seed(vararg titles: String) = runBlocking {
        // Content is 关于 plus the title, so tests can wait on the content line separately from the
        // title.
        titles.forEachIndexed { i, t -> memories.add(MemoryEntryEntity(title = t, content = "关于$t", updatedAt = 1000L + i)) }
    }

    private fun stored() = runBlocking { memories.getAll() }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * With present set to false, this waits for the text to disappear.
     */
    private fun waitShown(text: String, present: Boolean = true) = compose.waitUntil(20_000) { shown(text) == present }

    private fun openMemoryPage() {
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("记忆库").performClick()
    }

    // Answers the document picker the page started, as the system would, with a document that
    // reads from or writes to the file.
    private fun answerPicker(file: File, write: Boolean): Intent {
        // The content URI only has to match what the shadow resolver registers for the file's
        // stream.
        val uri = Uri.parse("content://documents/${file.name}")
        val resolver = shadowOf(app.contentResolver)
        if (write) resolver.registerOutputStream(uri, file.outputStream()) else resolver.registerInputStream(uri, file.inputStream())
        val activity = shadowOf(compose.activity)
        // Takes the picker intent the page started; it is returned so a test can check the MIME
        // type the page asked for.
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        return started.intent
    }

    // Idling lets the result that the IO work posted to the main thread run.
    private fun waitToast(text: String) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test
    fun addsTwoEntriesAndSearchFindsOnlyTheMatchingOne() {
        openMemoryPage()
        compose.onNodeWithText("还没有记忆。点击上面的添加按钮开始。").assertExists()
        listOf("喜欢苹果", "住在海边").forEach {
            compose.onNodeWithText("添加记忆").performClick()
            compose.onNodeWithText("内容").performTextInput(it)
            compose.onNodeWithText("保存").performClick()
            // Each entry must appear before the next add begins.
            waitShown(it)
        }
        assertEquals(setOf("喜欢苹果", "住在海边"), stored().map { it.content }.toSet())

        compose.onNodeWithText("搜索记忆").performTextInput("苹果")
        // Search filters only the shown list; both entries stay stored.
        waitShown("住在海边", present = false)
        assertTrue(shown("喜欢苹果"))
    }

    @Test
    fun editSavesContentAndTypeAndKeepsTheTitle() {
        seed("生日")
        openMemoryPage()
        waitShown("关于生日")
        // There is one entry, so the only edit button is its own.
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("内容").performTextClearance()
        compose.onNodeWithText("内容").performTextInput("三月二日")
        compose.onNodeWithText("类型").performTextClearance()
        compose.onNodeWithText("类型").performTextInput("日期")
        compose.onNodeWithText("保存").performClick()
        waitShown("三月二日")
        val entry = stored().single()
        // The title was not edited and stays 生日, while content and type take the new text.
        assertEquals(listOf("生日", "三月二日", "日期"), listOf(entry.title, entry.content, entry.type))
        assertTrue(shown("生日") && shown("日期"))
    }

    @Test
    fun aPinnedEntryIsMarkedAndListedFirst() {
        seed("旧的", "新的")
        openMemoryPage()
        waitShown("关于旧的")
        // Compares top positions in the root to check the list order on screen.
        fun top(title: String) = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("新的") < top("旧的"))
        // The newer entry comes first, so the second pin button belongs to the older one.
        compose.onAllNodesWithText("置顶")[1].performClick()
        compose.waitUntil(20_000) { shown("取消置顶") }
        // The pinned entry shows an icon with this description, and its button now reads 取消置顶.
        compose.onNodeWithContentDescription("已置顶").assertExists()
        assertTrue(top("旧的") < top("新的"))
    }

    @Test
    fun anArchivedEntryLeavesTheListButStaysStored() {
        seed("留下", "归档的")
        openMemoryPage()
        waitShown("关于归档的")
        // The first archive button belongs to 归档的, the newer seed.
        compose.onAllNodesWithText("归档")[0].performClick()
        waitShown("关于归档的", present = false)
        assertTrue(shown("关于留下"))
        // getAll still returns the archived entry with isArchived set, after 留下.
        assertEquals(listOf(false, true), stored().map { it.isArchived })
    }

    @Test
    fun exportWritesAnSqliteDatabaseThatImportBringsBackIntoAnEmptiedBank() {
        seed("甲", "乙")
        openMemoryPage()
        waitShown("关于乙")
        val file = File(app.cacheDir, "bank.sqlite3")
        compose.onNodeWithText("导出记忆库").performClick()
        // The document is made with an SQLite type, one of those the import accepts.
        assertEquals("application/vnd.sqlite3", answerPicker(file, write = true).type)
        waitToast("记忆库已导出")
        // The exported file opens as an SQLite database whose memory_entries table holds both
        // titles in id order.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT title FROM memory_entries ORDER BY id", null).use { c ->
                assertEquals(listOf("甲", "乙"), List(c.count) { c.moveToNext(); c.getString(0) })
            }
        }

        // Entries are deleted through the repository rather than the page, so the import lands in
        // an empty bank.
        runBlocking { stored().forEach { memories.delete(it.id) } }
        waitShown("关于甲", present = false)
        compose.onNodeWithText("导入记忆库").performClick()
        answerPicker(file, write = false)
        waitToast("记忆库已导入")
        waitShown("关于甲")
        // The import brings back both entries with their titles in the same order.
        assertEquals(listOf("甲", "乙"), stored().map { it.title })
    }

    @Test
    fun importingAFileThatIsNoSqliteDatabaseFailsAndChangesNothing() {
        seed("原有")
        openMemoryPage()
        waitShown("关于原有")
        // The file has an sqlite3 name but plain text content, so the import has to reject it by
        // its content.
        val file = File(app.cacheDir, "notes.sqlite3").apply { writeText("这不是数据库") }
        compose.onNodeWithText("导入记忆库").performClick()
        answerPicker(file, write = false)
        waitToast("记忆库导入失败")
        // A failed import leaves both the stored entry and the shown list as they were.
        assertEquals(listOf("原有"), stored().map { it.title })
        assertTrue(shown("关于原有"))
    }
}
