/*
 * Covers three settings pages. Web search settings are saved and then tested against a
 * StandInServer. The persona prompt is saved. The list of characters referenced by presets is
 * checked: a missing one gives a toast, and an existing one opens its chat. Stored values are read
 * back through settings().
 */
package com.dradedex.app.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dradedex.app.MainActivity
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.settings.SaveCharacterCreativePresetEnabledEdit
import com.dradedex.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsMainTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun searchSettingsAreSavedAndTheirTestAnswers() {
        val server = StandInServer().start()
        compose.openSettings("联网搜索")
        compose.typeInto("搜索服务地址", server.baseUrl)
        compose.typeInto("搜索服务 Key", server.apiKey)
        compose.clickText("独立搜索模式（先搜索再回答）")
        compose.clickText("保存搜索设置")
        compose.waitFor {
            settings().let { it.searchProviderUrl == server.baseUrl && it.searchProviderKey == server.apiKey && it.searchIndependentMode }
        }
        compose.clickText("测试搜索")
        // The first of the server's three results carries the query in its title.
        compose.waitForText("搜索正常 · 3 条结果：「Hana」搜索结果 1")
        // The new key is only typed, not saved, yet the test fails with it. So the test request
        // sends the field's current value.
        compose.typeInto("搜索服务 Key", "wrong")
        compose.clickText("测试搜索")
        compose.waitForText("搜索失败：Invalid search API key")
        server.stop()
    }

    @Test
    fun personaIsSaved() {
        compose.openSettings()
        compose.clickText("启用人设")
        compose.typeInto("人设提示词", "说话简短")
        compose.clickText("保存人设")
        compose.waitFor { settings().let { it.personaEnabled && it.personaPrompt == "说话简短" } }
    }

    @Test
    fun aReferencedCharacterOpensItsChatAndAMissingOneIsReported() {
        val alice = CharacterCardEntity(name = "Alice", greeting = "你好")
        runBlocking { container.characterRepository.save(alice) }
        edit(SaveCharacterCreativePresetEnabledEdit(alice.id, true))
        // This preset names an id that no character has, which the page lists as a deleted
        // character.
        edit(SaveCharacterCreativePresetEnabledEdit("gone", true))
        compose.openSettings()
        compose.clickText("已删除的角色")
        compose.waitForToast("该角色已不存在")
        compose.clickText("Alice")
        // The create-backup button leaving the tree shows that the chat has replaced the settings
        // page. The greeting check then confirms which chat opened.
        compose.waitFor { compose.onAllNodesWithText("创建备份").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("你好")
    }
}
