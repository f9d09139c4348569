/*
 * Drives the image generation tab through Compose under Robolectric against a StandInServer that
 * records each HTTP request. It then checks the JSON bodies sent, the image files written and the
 * history held by ImageGenerationViewModel. Most tests call configureApi first, then open the tab,
 * fill fields by their labels and call generate. generate waits until the history reaches a given
 * size, which is how a test knows a run has finished. The server is started when each test
 * instance is built and stopped after each test.
 */
package com.dradedex.app.image

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dradedex.app.HanaApplication
import com.dradedex.app.MainActivity
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.data.settings.SaveImageModelNameEdit
import com.dradedex.app.data.settings.SaveImageProviderIdEdit
import com.dradedex.app.resolveImageApiConfig
import com.dradedex.app.viewmodel.ChatViewModel
import com.dradedex.app.viewmodel.ImageGenerationViewModel
import com.dradedex.app.viewmodel.SettingsViewModel
import com.dradedex.stubs.ImageRoutes
import com.dradedex.stubs.StandInServer
import java.io.DataInputStream
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageGenerationTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Started when the test object is built, before configureApi reads its baseUrl and apiKey; the
     * After method stops it.
     */
    private val server = StandInServer().start()
    private val container = ApplicationProvider.getApplicationContext<HanaApplication>().appContainer

    @After
    fun stop() = server.stop()

    /**
     * Looked up on each call rather than kept, because restart clears the view model store and the
     * recreated activity gets a new instance.
     */
    private fun imageVm() = ViewModelProvider(compose.activity)[ImageGenerationViewModel::class.java]

    /** Saves the stand-in as a provider and names it the image API in settings. */
    private fun configureApi() {
        runBlocking {
            val id = container.database.savedModelDao().insert(SavedModelEntity(name = "SD", baseUrl = server.baseUrl, apiKey = server.apiKey))
            container.settingsRepository.update(SaveImageProviderIdEdit(id))
            container.settingsRepository.update(SaveImageModelNameEdit("sd-xl"))
        }
        // Settings and the available API list update asynchronously, so this waits until
        // resolveImageApiConfig finds a config in both view models' states; without the wait, a
        // later tap on generate could still see no API.
        compose.waitUntil(20_000) {
            val provider = ViewModelProvider(compose.activity)
            resolveImageApiConfig(provider[SettingsViewModel::class.java].uiState.value, provider[ChatViewModel::class.java].uiState.value.availableApis) != null
        }
    }

    /**
     * Scrolls the field into view, then replaces its whole text, so a value set earlier in the
     * test is overwritten rather than appended to.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun openTab() = compose.onNodeWithText("生图").performClick()
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun generate(historySize: Int) {
        click("生成")
        // The size is cumulative across the test, so a second generation passes 2 and a third
        // passes 3.
        compose.waitUntil(20_000) { imageVm().uiState.value.history.size == historySize }
    }

    /**
     * Keeps only the bodies sent to this path, parsed as JSON, in the order the server lists them.
     */
    private fun requests(path: String) = server.requests.filter { it.path == path }.map { JSONObject(it.body) }
    /**
     * Matches substrings, so a caption can be found by a part of it, such as its seed.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** A new process: the view models are gone and the activity comes back. */
    private fun restart() {
        // Clearing the store first means recreate builds fresh view models, so the history has to
        // come back from storage rather than from memory.
        compose.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
    }

    /** Answers the picker the screen just launched with the file. */
    private fun pick(file: File) {
        val activity = shadowOf(compose.activity)
        // Takes the intent the screen started for a result and answers it with RESULT_OK and the
        // file's URI, then idles so the screen handles the result.
        activity.receiveResult(activity.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    @Test
    fun twoImagesOf512x768AreShownAndKeptAfterRestart() {
        configureApi()
        openTab()
        type("提示词", "a red fox in snow")
        type("高度", "768")
        type("张数", "2")
        // This toggle fixes the seed, as the third request in the next test shows; the history
        // must record the same seed that was sent.
        click("随机种子")
        generate(1)
        val seed = imageVm().uiState.value.history.single().seed
        val request = requests("/sdapi/v1/txt2img").single()
        // Width was never typed and stays 512; two images come from n_iter 2 with batch_size 1.
        assertEquals(listOf(512, 768, 2, 1), listOf("width", "height", "n_iter", "batch_size").map { request.getInt(it) })
        assertEquals(seed, request.getLong("seed"))
        val paths = imageVm().uiState.value.history.single().imagePaths
        assertEquals(2, paths.size)
        // In a PNG, width and height are big-endian ints that follow the 8-byte signature and the
        // 4-byte length and type of IHDR, hence skipping 16 bytes.
        paths.forEach { path ->
            DataInputStream(File(path).inputStream()).use { it.skipBytes(16); assertEquals(512 to 768, it.readInt() to it.readInt()) }
        }
        assertTrue(shown("512×768 · 2 张 · 种子 $seed"))

        // After the restart, the caption and the same file paths must come back from stored
        // history.
        restart()
        compose.waitUntil(20_000) { shown("512×768 · 2 张 · 种子 $seed") }
        assertEquals(paths, imageVm().uiState.value.history.single().imagePaths)
    }

    @Test
    fun parametersReachTheRequestAndRandomSeedChangesEachTime() {
        configureApi()
        openTab()
        type("提示词", "lighthouse")
        type("反向提示词", "blurry")
        type("步数", "31")
        type("CFG", "5.5")
        type("采样器", "DPM++ 2M Karras")
        generate(1)
        generate(2)
        click("随机种子")
        generate(3)
        // Destructuring needs at least three requests; the third was sent after the seed toggle.
        val (first, second, fixed) = requests("/sdapi/v1/txt2img")
        listOf(first, second).forEach {
            assertEquals("blurry", it.getString("negative_prompt"))
            assertEquals(31, it.getInt("steps"))
            assertEquals(5.5, it.getDouble("cfg_scale"), 0.0)
            assertEquals("DPM++ 2M Karras", it.getString("sampler_name"))
            assertEquals("sd-xl", it.getJSONObject("override_settings").getString("sd_model_checkpoint"))
        }
        // Random seeds are on by default, so two runs differ; after the toggle, the last run's
        // seed is reused.
        assertNotEquals(first.getLong("seed"), second.getLong("seed"))
        assertEquals(second.getLong("seed"), fixed.getLong("seed"))
    }

    @Test
    fun theChosenComfyWorkflowCarriesThePrompt() {
        configureApi()
        openTab()
        click("ComfyUI")
        click("选择工作流文件")
        // Nodes 6 and 7 are the text encoders wired to the sampler's positive and negative inputs,
        // and node 5 sets the latent size; the prompts and width are expected to land there.
        val workflow = File(compose.activity.cacheDir, "portrait.json").apply {
            writeText(
                """{"3":{"class_type":"KSampler","inputs":{"seed":1,"steps":20,"cfg":8,"positive":["6",0],"negative":["7",0]}},
                |"5":{"class_type":"EmptyLatentImage","inputs":{"width":64,"height":64,"batch_size":1}},
                |"6":{"class_type":"CLIPTextEncode","inputs":{"text":""}},"7":{"class_type":"CLIPTextEncode","inputs":{"text":""}},
                |"9":{"class_type":"SaveImage","inputs":{"images":["8",0]}}}""".trimMargin()
            )
        }
        pick(workflow)
        compose.onNodeWithText("工作流：portrait.json").assertExists()
        type("提示词", "castle at dusk")
        type("反向提示词", "people")
        type("宽度", "640")
        generate(1)
        val sent = requests("/prompt").single().getJSONObject("prompt")
        assertEquals("castle at dusk", sent.getJSONObject("6").getJSONObject("inputs").getString("text"))
        assertEquals("people", sent.getJSONObject("7").getJSONObject("inputs").getString("text"))
        assertEquals(640, sent.getJSONObject("5").getJSONObject("inputs").getInt("width"))
        // With ComfyUI chosen, nothing reaches txt2img; the caption shows the typed width of 640
        // and a height of 512.
        assertTrue(requests("/sdapi/v1/txt2img").isEmpty())
        assertTrue(shown("640×512 · 1 张"))
    }

    @Test
    fun deletingOneItemAndClearingTheHistory() {
        configureApi()
        openTab()
        type("提示词", "first")
        generate(1)
        type("提示词", "second")
        generate(2)
        // History is newest first, so its first entry is the second run, and the first delete
        // button belongs to that run.
        val (second, first) = imageVm().uiState.value.history
        compose.onAllNodesWithText("删除")[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { !shown("种子 ${second.seed}") }
        assertTrue(shown("种子 ${first.seed}"))
        // Deleting an item also removes its image file from disk, while the other item's file
        // stays.
        assertFalse(File(second.imagePaths[0]).exists())
        assertTrue(File(first.imagePaths[0]).exists())

        // Clearing the history deletes the remaining item's files as well.
        click("清空历史")
        compose.waitUntil(20_000) { !shown("种子 ${first.seed}") }
        assertFalse(File(first.imagePaths[0]).exists())
    }

    @Test
    fun gallerySourcesAreShownSentAsReferenceImagesAndRemoved() {
        configureApi()
        openTab()
        type("提示词", "a cat")
        generate(1)
        val generated = imageVm().uiState.value.history.single().imagePaths.single()
        click("添加参考图")
        // ImageRoutes.png(8, 8, "ref") supplies the bytes of the 8 by 8 reference image written to
        // the cache file.
        val reference = File(compose.activity.cacheDir, "ref.png").apply { writeBytes(ImageRoutes.png(8, 8, "ref")) }
        pick(reference)
        compose.onNodeWithText("ref.png").assertExists()
        compose.onNodeWithText("基于 1 张参考图继续创作").assertExists()
        // The prompt is cleared before Continue. The later request still carries the prompt a cat,
        // so Continue restores it along with adding the generated image as a second reference.
        type("提示词", "")
        click("Continue")
        compose.onNodeWithText(File(generated).name).assertExists()
        compose.onNodeWithText("基于 2 张参考图继续创作").assertExists()
        generate(2)
        // With references present the request goes to img2img, and init_images keeps the order
        // they were added in: the picked file, then the generated one, each as Base64 of the file
        // bytes.
        val images = requests("/sdapi/v1/img2img").single().let { assertEquals("a cat", it.getString("prompt")); it.getJSONArray("init_images") }
        assertEquals(Base64.getEncoder().encodeToString(reference.readBytes()), images.getString(0))
        assertEquals(Base64.getEncoder().encodeToString(File(generated).readBytes()), images.getString(1))

        // Removing the first reference leaves one; 清空 then removes the rest, and the reference
        // count line disappears.
        compose.onAllNodesWithContentDescription("移除参考图")[0].performScrollTo().performClick()
        compose.onNodeWithText("ref.png").assertDoesNotExist()
        compose.onNodeWithText("基于 1 张参考图继续创作").assertExists()
        click("清空")
        compose.onNodeWithText(File(generated).name).assertDoesNotExist()
        compose.onNodeWithText("基于", substring = true).assertDoesNotExist()
    }

    @Test
    fun noApiOrAnEmptyPromptShowsTheErrorAndSendsNothing() {
        // No API has been configured yet, so the tab shows the no-provider notice and generate
        // reports that no image API is chosen.
        openTab()
        compose.onNodeWithText("还没有可用的接口，请先在设置中添加服务商").assertExists()
        type("提示词", "a boat")
        click("生成")
        compose.onNodeWithText("请先在设置中选择生图接口和模型").assertExists()

        configureApi()
        // A prompt of only a space counts as empty.
        type("提示词", " ")
        click("生成")
        compose.onNodeWithText("请输入提示词").assertExists()
        // Neither error may send a request to either backend or add a history item.
        assertTrue(server.requests.none { it.path.startsWith("/sdapi") || it.path == "/prompt" })
        assertTrue(imageVm().uiState.value.history.isEmpty())
    }
}
