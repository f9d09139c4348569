/*
 * Checks the text buildSystemPrompt builds from settings, a base prompt, an optional character
 * card and web search results. It covers the persona section, the per-character creative preset
 * and its persona flag, the character header and the numbered search results. Each case calls the
 * function directly with a fresh SettingsData, so no state is shared between tests.
 */
package com.dradedex.app.chat

import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.remote.WebSearchResult
import com.dradedex.app.data.settings.SettingsData
import com.dradedex.app.viewmodel.buildSystemPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What goes into the system prompt, by the switches of settings and the character. */
class SystemPromptTest {
    /**
     * Id c1 is the key the per-character preset maps below are checked against; userPersona
     * supplies the character's own persona line.
     */
    private val character = CharacterCardEntity(id = "c1", name = "小花", description = "橘猫", scenario = "午后", userPersona = "猫的主人")

    @Test
    fun personaFollowsItsSwitchAndTheCharactersPersonaAlwaysCounts() {
        // A personaPrompt without personaEnabled is left out, yet the character's persona still
        // appears under the persona heading.
        val off = buildSystemPrompt(SettingsData(personaPrompt = "喜欢读书"), "", character, emptyList())
        assertTrue(off.contains("用户人设：\n猫的主人"))
        assertFalse(off.contains("喜欢读书"))
        // With the switch on, the settings persona comes first and the character's persona follows
        // on the next line.
        val on = buildSystemPrompt(SettingsData(personaEnabled = true, personaPrompt = "喜欢读书"), "", character, emptyList())
        assertTrue(on.contains("用户人设：\n喜欢读书\n猫的主人"))
        // A normal chat has no character part.
        assertEquals("先说中文", buildSystemPrompt(SettingsData(), "先说中文", null, emptyList()))
    }

    @Test
    fun creativePresetIsOnlyForItsCharacterAndSaysWhetherItShapesThePersona() {
        // The preset is enabled only for another character id, so c1 must not get it.
        val preset = SettingsData(creativePresetText = "古典小说", characterCreativePresetEnabled = mapOf("other" to true))
        assertFalse(buildSystemPrompt(preset, "", character, emptyList()).contains("古典小说"))
        val on = preset.copy(characterCreativePresetEnabled = mapOf("c1" to true))
        assertTrue(buildSystemPrompt(on, "", character, emptyList()).contains("创作预设（仅用于角色）：\n古典小说"))
        // Adding the persona flag changes the heading from character-only to also covering the
        // user persona.
        val affects = on.copy(characterCreativePresetAffectsPersona = mapOf("c1" to true))
        assertTrue(buildSystemPrompt(affects, "", character, emptyList()).contains("创作预设（同样用于用户人设）：\n古典小说"))
        // Affecting the persona alone does not switch the preset on.
        assertFalse(buildSystemPrompt(preset.copy(characterCreativePresetAffectsPersona = mapOf("c1" to true)), "", character, emptyList())
            .contains("创作预设"))
    }

    @Test
    fun characterAndSearchResultsAreDescribed() {
        // The single result becomes item 1, with its URL in parentheses after the title and the
        // snippet on the next line, placed after the character header.
        val prompt = buildSystemPrompt(SettingsData(), "", character, listOf(WebSearchResult("标题", "http://x", "摘要")))
        assertTrue(prompt.startsWith("你扮演「小花」。\n角色设定：橘猫\n场景：午后"))
        assertTrue(prompt.endsWith("联网搜索结果：\n1. 标题（http://x）\n摘要"))
    }
}
