/*
 * Drives background picking through MainActivity and checks the results in the shared
 * backgroundStore. The store holds a library of saved image copies and an assignments map from
 * target name to file path; the chat shows a background when it draws a node tagged
 * "chat_background". Each test opens the chat of the character "小雪" (id "xue"). A test then either
 * answers the system picker through Robolectric's activity shadow or seeds the store directly with
 * saveFromUri. Saves and screen updates happen asynchronously, so checks poll for up to 20
 * seconds.
 */
package com.dradedex.app.backgrounds

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dradedex.app.HanaApplication
import com.dradedex.app.MainActivity
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.manager.BackgroundTarget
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class BackgroundsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<HanaApplication>()
    private val store get() = app.appContainer.backgroundStore
    private val character = CharacterCardEntity(id = "xue", name = "小雪")
    /**
     * own is the assignments key for this character's own background: the name of
     * BackgroundTarget.Character("xue"). Map keys and lookups below are compared against it.
     */
    private val own = BackgroundTarget.Character("xue").name

    /**
     * Writes a 4x4 ARGB PNG into the cache directory and returns its file uri. That uri is the
     * source image handed to the picker result or to saveFromUri.
     */
    private fun png(name: String): Uri {
        val file = File(app.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * compose.waitUntil throws if the condition does not hold within 20 000 ms, which fails the
     * test.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { condition() }

    private fun chatShowsBackground() = compose.onAllNodesWithTag("chat_background").fetchSemanticsNodes().isNotEmpty()

    /**
     * Saves the card, waits for its name on the list, taps it, then waits for the chat's "选择背景"
     * action. pickFor starts from that action.
     */
    private fun openChat() {
        runBlocking { app.appContainer.characterRepository.save(character) }
        waitFor { count("小雪") > 0 }
        compose.onNodeWithText("小雪").performClick()
        waitFor { count("选择背景") > 0 }
    }

    // The chat's background action, then a scope, then a picked image (or a cancelled picker).
    private fun pickFor(scope: String, image: Uri?) {
        compose.onNodeWithText("选择背景").performClick()
        compose.onNodeWithText(scope).performClick()
        compose.onNodeWithText("选择图片").performClick()
        // The clicks above launched the picker for a result. The shadow answers it with
        // RESULT_CANCELED when image is null; otherwise it returns RESULT_OK with the uri as data.
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, if (image == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(image))
        compose.waitForIdle()
    }

    @Test
    fun pickingAnImageForTheCharacterSavesACopyThatItsChatShows() {
        openChat()
        assertTrue(!chatShowsBackground())
        pickFor("当前角色", png("pick.png"))
        // The copy is written asynchronously, so wait until the library holds one entry before
        // reading it.
        waitFor { store.library.value.size == 1 }
        val saved = store.library.value.single()
        // Only this character's key is assigned, and it points at the saved copy rather than at
        // the cache file that was picked.
        assertEquals(mapOf(own to saved.filePath), store.assignments.value)
        // The copy's directory lies under filesDir, so the background is kept in app storage
        // instead of at the picked uri.
        assertTrue(File(saved.filePath).parentFile!!.path.startsWith(app.filesDir.path))
        waitFor { chatShowsBackground() }
    }

    @Test
    fun cancellingThePickerSavesNothing() {
        openChat()
        pickFor("当前角色", null)
        // A cancelled picker leaves both the library and the assignments empty, and the chat draws
        // no background.
        assertTrue(store.library.value.isEmpty() && store.assignments.value.isEmpty())
        assertTrue(!chatShowsBackground())
    }

    @Test
    fun theGlobalBackgroundShowsWhereTheCharacterHasNone() {
        openChat()
        pickFor("全局", png("global.png"))
        // Only the Global key is set. The chat still draws a background because the character has
        // no assignment of its own.
        waitFor { store.assignments.value.keys == setOf(BackgroundTarget.Global.name) }
        waitFor { chatShowsBackground() }
    }

    @Test
    fun theLibraryMarksUsersAndAppliesToTheChosenTargets() {
        runBlocking {
            store.saveFromUri(BackgroundTarget.Global, png("a.png"))
            store.saveFromUri(BackgroundTarget.MainChat, png("b.png"))
        }
        // The names follow the save order. The destructuring expects the library to list the later
        // save (b.png) first.
        val (second, first) = store.library.value
        openChat()
        compose.onNodeWithText("从背景库选择").performClick()
        // Entries are labelled "背景 1" and "背景 2". Seeing exactly one "背景 2" means both entries are
        // listed.
        waitFor { count("背景 2") == 1 }
        // The sheet's own target chips carry the same labels, hence one more of each.
        assertEquals(listOf(2, 2, 1), listOf(count("全局"), count("主界面"), count("角色")))

        // The first row's "应用" applies that row's image. The wait below expects it to go to
        // Global, using the path of second.
        compose.onAllNodesWithText("应用")[0].performClick()
        waitFor { store.assignments.value[BackgroundTarget.Global.name] == second.filePath }
        // The second row's "角色专用" gives its image to this character. Its "角色" marker then appears,
        // which raises that label's count to 2.
        compose.onAllNodesWithText("角色专用")[1].performClick()
        waitFor { store.assignments.value[own] == first.filePath }
        waitFor { count("角色") == 2 }

        // Selecting the "主界面" chip (the first node with that label) before the second row's "应用给…"
        // sends that row's image to MainChat.
        compose.onAllNodesWithText("主界面")[0].performClick()
        compose.onAllNodesWithText("应用给…")[1].performClick()
        waitFor { store.assignments.value[BackgroundTarget.MainChat.name] == first.filePath }
        waitFor { count("背景 1") == 0 }
    }

    @Test
    fun renamedAndDeletedBackgroundsShowInTheLibrary() {
        // Seeding for the character both stores the entry and assigns it. Deleting it must
        // therefore clear the library and the assignments together.
        runBlocking { store.saveFromUri(BackgroundTarget.Character("xue"), png("c.png")) }
        val path = store.library.value.single().filePath
        openChat()
        compose.onNodeWithText("从背景库选择").performClick()
        compose.onNodeWithText("重命名").performClick()
        compose.onNodeWithText("名称").performTextClearance()
        compose.onNodeWithText("名称").performTextInput("海边")
        compose.onNodeWithText("确定").performClick()
        // The new name replaces the entry's label in the sheet, so exactly one node shows "海边".
        waitFor { count("海边") == 1 }

        // Sharing hands other apps a content uri of the provider, never the private file path.
        compose.onNodeWithText("头像分享").performClick()
        // The share action starts a chooser. The wrapped send intent is read from its
        // EXTRA_INTENT, and the EXTRA_STREAM uri from that intent.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.dradedex.app.fileprovider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)

        // Deleting removes the library entry, its assignment and the copied file on disk, as the
        // three checks below show.
        compose.onNodeWithText("删除").performClick()
        waitFor { count("海边") == 0 }
        assertTrue(store.library.value.isEmpty() && store.assignments.value.isEmpty())
        assertTrue(!File(path).exists())
    }
}
