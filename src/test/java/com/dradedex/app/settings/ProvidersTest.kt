/*
 * Drives the providers-and-models page against a StandInServer on loopback by typing and tapping.
 * Results are checked in the model repository and in settings. seed skips the UI, writes a
 * provider straight to the repository and returns its id. JUnit builds a new instance per test, so
 * each test starts its own server, and stop closes it afterwards.
 */
package com.dradedex.app.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dradedex.app.MainActivity
import com.dradedex.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StandInServer().start()

    @After
    fun stop() = server.stop()

    private fun providers() = runBlocking { container.modelRepository.getAll() }

    private fun seed(name: String, key: String) = runBlocking { container.modelRepository.add(name, "${server.baseUrl}/v1", key) }

    private fun addProvider(name: String) {
        compose.typeInto("服务商名称", name)
        compose.typeInto("服务商接口地址", "${server.baseUrl}/v1")
        compose.typeInto("服务商 API Key", server.apiKey)
        compose.clickText("添加服务商")
        compose.waitForText(name)
    }

    @Test
    fun addsEditsActivatesAndDeletesProviders() {
        compose.openSettings("服务商与模型")
        addProvider("Stand-in")
        // The first provider is the active one, and a tap on its card opens the details.
        compose.clickText("Stand-in")
        compose.onNodeWithText("名称").performScrollTo().performTextReplacement("Renamed")
        compose.clickText("保存并拉取模型")
        compose.waitFor { providers().single().name == "Renamed" }
        // The server lists two models named after its accepted key. It would also list any model a
        // chat request had named, and none has been requested yet.
        compose.waitForText("已拉取 2 个模型")
        // The fetch goes out with the key just typed, not the one stored before.
        compose.onNodeWithText("API Key").performScrollTo().performTextReplacement("sk-wrong")
        compose.clickText("保存并拉取模型")
        // Matched as a substring because the server appends a masked copy of the rejected key.
        compose.waitForText("拉取失败：Incorrect API key provided", substring = true)

        addProvider("Second")
        // The second provider is added inactive, and tapping its card makes it the active one.
        assertEquals(listOf(true, false), providers().map { it.isActive })
        compose.clickText("Second")
        compose.waitFor { providers().map { it.isActive } == listOf(false, true) }

        // The second delete icon belongs to the Second card, so only Renamed remains.
        compose.onAllNodesWithContentDescription("删除")[1].performScrollTo().performClick()
        compose.waitFor { providers().map { it.name } == listOf("Renamed") }
    }

    @Test
    fun testAndBalanceShowWhatTheProviderAnswersForEachKey() {
        seed("Good", server.apiKey)
        seed("Bad", "sk-wrong")
        compose.openSettings("服务商与模型")
        compose.clickText("测试连接", 0)
        compose.waitForText("连接成功 · 2 个模型可用")
        compose.clickText("测试连接", 1)
        // Also a substring match: the connection test reads the model list, whose rejection
        // includes the masked key.
        compose.waitForText("连接失败：Incorrect API key provided", substring = true)
        // The stand-in grants 10 per key character: "sk-standin" has 10.
        compose.clickText("查余额", 0)
        // The available sum is the grant less 0.25 for each chat request sent with that key. No
        // chat request has been sent, so it stays 100.00.
        compose.waitForText("余额：100.00 USD")
        compose.clickText("查余额", 1)
        // The balance route's rejection has no masked key, so the exact text matches.
        compose.waitForText("余额查询失败：Incorrect API key provided")
    }

    @Test
    fun fetchesTheModelsStoresThemAndPicksOne() {
        val id = seed("Stand-in", server.apiKey)
        compose.openSettings("服务商与模型")
        compose.clickText("获取模型")
        compose.waitForText("已拉取 2 个模型")
        compose.waitFor { providers().single().modelCount == 2 }
        // The names are the part of the server's key after its last dash, followed by -chat and
        // -reasoner.
        assertEquals(listOf("standin-chat", "standin-reasoner"), runBlocking { container.modelRepository.getModels(id).map { it.name } })

        compose.clickText("Stand-in")
        compose.clickText("standin-reasoner")
        compose.waitFor { settings().selectedModel == "standin-reasoner" }
    }
}
