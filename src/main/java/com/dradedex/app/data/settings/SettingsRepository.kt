/*
 * Stores every app setting in one Preferences DataStore and exposes it as a SettingsData flow, in
 * which each missing key reads as its fresh-install default. Writes go through update() as
 * PreferencesEdit lambdas such as characterFlagEdit, and each one is applied in a single DataStore
 * transaction. Per-character data (flags, story states, story logs) is kept as JSON text under one
 * string key each. The companion's parse and serialize pairs convert this text, so each pair must
 * agree on field names. exportPreferences and importPreferences move the raw key–value pairs to
 * and from a JSON backup, leaving out API keys unless asked.
 */
package com.dradedex.app.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dradedex.app.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/** One change to the stored preferences, applied inside a DataStore edit. */
typealias PreferencesEdit = suspend (MutablePreferences) -> Unit

/** Keys are trimmed and lose a pasted "Bearer " prefix and any whitespace inside. */
fun normalizeSecret(value: String): String = value.trim().removePrefix("Bearer ").filterNot { it.isWhitespace() }

/** Connection settings of the legacy single-provider form. */
data class ApiSettings(val baseUrl: String, val apiKey: String, val modelName: String)

/** A character's relationship standing, rebuilt from its story. */
data class CharacterStoryState(
    val anchor: String = "",
    val affection: Int = 0,
    val trust: Int = 0,
    val tension: Int = 0,
    val summary: String = "",
    val updatedAt: Long = 0L,
)

/** One remembered moment of a character's story. */
data class CharacterStoryLogEntry(
    val timestamp: Long,
    val label: String,
    val summary: String,
)

/** Everything the settings store holds, with the defaults of a fresh install. */
data class SettingsData(
    val apiBaseUrl: String = "",
    val apiKey: String = "",
    val selectedModel: String = "",
    val language: String = "zh",
    val timeoutSeconds: Int = 60,
    val historicalTokens: Long = 0L,
    val quickPhrases: List<String> = emptyList(),
    val visionBaseUrl: String = "",
    val visionApiKey: String = "",
    val visionModelName: String = "",
    val supportsImage: Boolean = false,
    val supportsFile: Boolean = false,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val voiceInputEnabled: Boolean = true,
    val streamEnabled: Boolean = true,
    val searchIndependentMode: Boolean = false,
    val searchProviderUrl: String = "",
    val searchProviderKey: String = "",
    val personaEnabled: Boolean = false,
    val personaPrompt: String = "",
    val webSearchEnabled: Boolean = false,
    val creativePresetText: String = "",
    val characterCreativePresetEnabled: Map<String, Boolean> = emptyMap(),
    val characterCreativePresetAffectsPersona: Map<String, Boolean> = emptyMap(),
    val characterPersonaResponseEnabled: Map<String, Boolean> = emptyMap(),
    val characterPersonaImageEnabled: Map<String, Boolean> = emptyMap(),
    val autoThemeSuggestionEnabled: Boolean = true,
    val lastAutoThemeSuggestionTag: String = "",
    val imageProviderId: Long = 0L,
    val imageModelName: String = "",
    val backgroundIntensity: String = "soft",
    val elevenLabsApiKey: String = "",
    val elevenLabsBaseUrl: String = "https://api.elevenlabs.io",
    val characterStoryStates: Map<String, CharacterStoryState> = emptyMap(),
    val characterStoryLogs: Map<String, List<CharacterStoryLogEntry>> = emptyMap(),
)

/** The app's settings, kept in a DataStore preferences file. */
class SettingsRepository(context: Context) {
    // The file location comes from workspaceSettingsFile(context), called when DataStore first
    // needs the file. DataStore allows only one active instance per file in a process, so keep a
    // single repository per file.
    private val dataStore: DataStore<Preferences> =
        PreferenceDataStoreFactory.create(produceFile = { workspaceSettingsFile(context) })

    // Read errors are handed to settingsFlowCatch() before mapping. Each new Preferences snapshot
    // is converted in full, so a change to any single key emits a whole new SettingsData.
    val settingsFlow: Flow<SettingsData> = dataStore.data
        .catch(settingsFlowCatch())
        .map { it.toSettingsData() }

    // Takes just the first value, which is the settings as stored right now, and stops collecting;
    // callers that need later changes should collect settingsFlow instead.
    suspend fun current(): SettingsData = settingsFlow.first()

    /** Applies one edit (the functions and classes beside this file) in a single transaction. */
    suspend fun update(edit: PreferencesEdit) {
        // DataStore serialises edits and commits each one atomically. If the edit lambda throws,
        // none of its changes are written and the exception reaches the caller.
        dataStore.edit { edit(it) }
    }

    /** Every stored preference as JSON for a backup; the API keys only when asked. */
    suspend fun exportPreferences(includeApiKeys: Boolean): JSONObject {
        val json = JSONObject()
        // Works on raw preferences, not SettingsData. Unset keys are absent rather than defaulted,
        // and each value keeps its stored type (Boolean, Int, Long or String), which is what
        // importPreferences rebuilds keys from.
        dataStore.data.first().asMap().forEach { (key, value) ->
            if (includeApiKeys || key !in API_KEY_KEYS) json.put(key.name, value)
        }
        return json
    }

    /** Restores what exportPreferences wrote; preferences the backup lacks keep their values. */
    suspend fun importPreferences(json: JSONObject) {
        // Booleans and strings map straight to keys of that type. Every number becomes an Int key
        // if its name is in INT_KEY_NAMES and a Long key otherwise: timeout_seconds 60 becomes an
        // Int, historical_tokens 1200 a Long. A fractional number is truncated by toInt/toLong.
        // Objects, arrays and nulls are skipped. Keys absent from the backup are left untouched,
        // so importing a backup exported without API keys keeps the keys already stored.
        dataStore.edit { p ->
            json.keys().forEach { name ->
                when (val value = json.get(name)) {
                    is Boolean -> p[booleanPreferencesKey(name)] = value
                    is String -> p[stringPreferencesKey(name)] = value
                    is Number -> if (name in INT_KEY_NAMES) p[intPreferencesKey(name)] = value.toInt() else p[longPreferencesKey(name)] = value.toLong()
                }
            }
        }
    }

    // A missing key falls back to a literal repeated from SettingsData's defaults ("zh", 60,
    // "soft", the ElevenLabs URL), so changing a default there also needs the same change here.
    // quick_phrases is one string split on newlines with blank lines dropped: "hi\n\nbye" gives
    // [hi, bye].
    private fun Preferences.toSettingsData() = SettingsData(
        apiBaseUrl = this[KEY_API_BASE_URL].orEmpty(),
        apiKey = this[KEY_API_KEY].orEmpty(),
        selectedModel = this[KEY_SELECTED_MODEL].orEmpty(),
        language = this[KEY_LANGUAGE] ?: "zh",
        timeoutSeconds = this[KEY_TIMEOUT_SECONDS] ?: 60,
        historicalTokens = this[KEY_HISTORICAL_TOKENS] ?: 0L,
        quickPhrases = this[KEY_QUICK_PHRASES].orEmpty().split('\n').filter { it.isNotBlank() },
        visionBaseUrl = this[KEY_VISION_BASE_URL].orEmpty(),
        visionApiKey = this[KEY_VISION_API_KEY].orEmpty(),
        visionModelName = this[KEY_VISION_MODEL_NAME].orEmpty(),
        supportsImage = this[KEY_SUPPORTS_IMAGE] ?: false,
        supportsFile = this[KEY_SUPPORTS_FILE] ?: false,
        themeMode = ThemeMode.fromValue(this[KEY_THEME_MODE]),
        voiceInputEnabled = this[KEY_VOICE_INPUT_ENABLED] ?: true,
        streamEnabled = this[KEY_STREAM_ENABLED] ?: true,
        searchIndependentMode = this[KEY_SEARCH_MODE] ?: false,
        searchProviderUrl = this[KEY_SEARCH_URL].orEmpty(),
        searchProviderKey = this[KEY_SEARCH_KEY].orEmpty(),
        personaEnabled = this[KEY_PERSONA_ENABLED] ?: false,
        personaPrompt = this[KEY_PERSONA_PROMPT].orEmpty(),
        webSearchEnabled = this[KEY_WEB_SEARCH_ENABLED] ?: false,
        creativePresetText = this[KEY_CREATIVE_PRESET_TEXT].orEmpty(),
        characterCreativePresetEnabled = parseCharacterFlags(this[KEY_CHARACTER_CREATIVE_PRESET_ENABLED].orEmpty()),
        characterCreativePresetAffectsPersona = parseCharacterFlags(this[KEY_CHARACTER_CREATIVE_PRESET_AFFECTS_PERSONA].orEmpty()),
        characterPersonaResponseEnabled = parseCharacterFlags(this[KEY_CHARACTER_PERSONA_RESPONSE_ENABLED].orEmpty()),
        characterPersonaImageEnabled = parseCharacterFlags(this[KEY_CHARACTER_PERSONA_IMAGE_ENABLED].orEmpty()),
        autoThemeSuggestionEnabled = this[KEY_AUTO_THEME_SUGGESTION_ENABLED] ?: true,
        lastAutoThemeSuggestionTag = this[KEY_LAST_AUTO_THEME_SUGGESTION_TAG].orEmpty(),
        imageProviderId = this[KEY_IMAGE_PROVIDER_ID] ?: 0L,
        imageModelName = this[KEY_IMAGE_MODEL_NAME].orEmpty(),
        backgroundIntensity = this[KEY_BACKGROUND_INTENSITY] ?: "soft",
        elevenLabsApiKey = this[KEY_ELEVENLABS_API_KEY].orEmpty(),
        elevenLabsBaseUrl = this[KEY_ELEVENLABS_BASE_URL] ?: "https://api.elevenlabs.io",
        characterStoryStates = parseCharacterStoryStates(this[KEY_CHARACTER_STORY_STATES].orEmpty()),
        characterStoryLogs = parseCharacterStoryLogs(this[KEY_CHARACTER_STORY_LOGS].orEmpty()),
    )

    // The key names are both the identifiers in the DataStore file and the field names in exported
    // backups. Renaming one leaves the old value stored but unread, and old backups then restore
    // it under the old name.
    companion object {
        val KEY_API_BASE_URL = stringPreferencesKey("api_base_url")
        val KEY_API_KEY = stringPreferencesKey("api_key")
        val KEY_SELECTED_MODEL = stringPreferencesKey("selected_model")
        val KEY_LANGUAGE = stringPreferencesKey("language")
        val KEY_TIMEOUT_SECONDS = intPreferencesKey("timeout_seconds")
        val KEY_HISTORICAL_TOKENS = longPreferencesKey("historical_tokens")
        val KEY_QUICK_PHRASES = stringPreferencesKey("quick_phrases")
        val KEY_VISION_BASE_URL = stringPreferencesKey("vision_base_url")
        val KEY_VISION_API_KEY = stringPreferencesKey("vision_api_key")
        val KEY_VISION_MODEL_NAME = stringPreferencesKey("vision_model_name")
        val KEY_SUPPORTS_IMAGE = booleanPreferencesKey("supports_image")
        val KEY_SUPPORTS_FILE = booleanPreferencesKey("supports_file")
        val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        val KEY_VOICE_INPUT_ENABLED = booleanPreferencesKey("voice_input_enabled")
        val KEY_STREAM_ENABLED = booleanPreferencesKey("stream_enabled")
        val KEY_SEARCH_MODE = booleanPreferencesKey("search_independent_mode")
        val KEY_SEARCH_URL = stringPreferencesKey("search_provider_url")
        val KEY_SEARCH_KEY = stringPreferencesKey("search_provider_key")
        val KEY_PERSONA_ENABLED = booleanPreferencesKey("persona_enabled")
        val KEY_PERSONA_PROMPT = stringPreferencesKey("persona_prompt")
        val KEY_WEB_SEARCH_ENABLED = booleanPreferencesKey("web_search_enabled")
        val KEY_CREATIVE_PRESET_TEXT = stringPreferencesKey("creative_preset_text")
        val KEY_CHARACTER_CREATIVE_PRESET_ENABLED = stringPreferencesKey("character_creative_preset_enabled")
        val KEY_CHARACTER_CREATIVE_PRESET_AFFECTS_PERSONA = stringPreferencesKey("character_creative_preset_affects_persona")
        val KEY_CHARACTER_PERSONA_RESPONSE_ENABLED = stringPreferencesKey("character_persona_response_enabled")
        val KEY_CHARACTER_PERSONA_IMAGE_ENABLED = stringPreferencesKey("character_persona_image_enabled")
        val KEY_AUTO_THEME_SUGGESTION_ENABLED = booleanPreferencesKey("auto_theme_suggestion_enabled")
        val KEY_LAST_AUTO_THEME_SUGGESTION_TAG = stringPreferencesKey("last_auto_theme_suggestion_tag")
        val KEY_IMAGE_PROVIDER_ID = longPreferencesKey("image_provider_id")
        val KEY_IMAGE_MODEL_NAME = stringPreferencesKey("image_model_name")
        val KEY_BACKGROUND_INTENSITY = stringPreferencesKey("background_intensity")
        val KEY_ELEVENLABS_API_KEY = stringPreferencesKey("elevenlabs_api_key")
        val KEY_ELEVENLABS_BASE_URL = stringPreferencesKey("elevenlabs_base_url")
        val KEY_CHARACTER_STORY_STATES = stringPreferencesKey("character_story_states")
        val KEY_CHARACTER_STORY_LOGS = stringPreferencesKey("character_story_logs")
        // Stored, and included in exports, but not read into SettingsData by toSettingsData.
        val KEY_CHARACTER_STORY_STATE_MIGRATION_VERSION = intPreferencesKey("character_story_state_migration_version")

        /** The secrets a backup holds only when asked. */
        private val API_KEY_KEYS = setOf(KEY_API_KEY, KEY_VISION_API_KEY, KEY_SEARCH_KEY, KEY_ELEVENLABS_API_KEY)

        /** The numbers stored as Int; every other number is a Long. */
        private val INT_KEY_NAMES = setOf(KEY_TIMEOUT_SECONDS.name, KEY_CHARACTER_STORY_STATE_MIGRATION_VERSION.name)

        /** A JSON object of character id to flag; anything unreadable is an empty map. */
        fun parseCharacterFlags(raw: String): Map<String, Boolean> = runCatching {
            // JSONObject("") throws, so an unset key lands in getDefault and yields an empty map.
            // So does malformed text, or any single value getBoolean cannot read, which discards
            // the whole map rather than just that entry.
            val json = JSONObject(raw)
            json.keys().asSequence().associateWith { json.getBoolean(it) }
        }.getOrDefault(emptyMap())

        // JSONObject(map) writes each flag as a JSON boolean under the character id, the form
        // parseCharacterFlags reads back.
        fun serializeCharacterFlags(map: Map<String, Boolean>): String = JSONObject(map).toString()

        fun parseCharacterStoryStates(raw: String): Map<String, CharacterStoryState> = runCatching {
            val json = JSONObject(raw)
            // If any character's value is not an object, the whole map comes back empty. Inside an
            // object, a missing field falls back to the opt* default: "" for text, 0 for numbers.
            json.keys().asSequence().associateWith { id ->
                val o = json.getJSONObject(id)
                CharacterStoryState(
                    anchor = o.optString("anchor"),
                    affection = o.optInt("affection"),
                    trust = o.optInt("trust"),
                    tension = o.optInt("tension"),
                    summary = o.optString("summary"),
                    updatedAt = o.optLong("updatedAt"),
                )
            }
        }.getOrDefault(emptyMap())

        // Writes the field names parseCharacterStoryStates reads. Renaming one on only one side
        // quietly resets that field to its default on the next read, with no error.
        fun serializeCharacterStoryStates(map: Map<String, CharacterStoryState>): String = JSONObject().apply {
            map.forEach { (id, s) ->
                put(id, JSONObject().put("anchor", s.anchor).put("affection", s.affection).put("trust", s.trust)
                    .put("tension", s.tension).put("summary", s.summary).put("updatedAt", s.updatedAt))
            }
        }.toString()

        fun parseCharacterStoryLogs(raw: String): Map<String, List<CharacterStoryLogEntry>> = runCatching {
            val json = JSONObject(raw)
            // Each character id maps to a JSON array of entries, and array order becomes list
            // order. A single non-array value or non-object element empties the whole result.
            json.keys().asSequence().associateWith { id ->
                val array = json.getJSONArray(id)
                (0 until array.length()).map { i ->
                    val o = array.getJSONObject(i)
                    // Missing fields read as 0 or an empty string instead of failing the parse.
                    CharacterStoryLogEntry(o.optLong("timestamp"), o.optString("label"), o.optString("summary"))
                }
            }
        }.getOrDefault(emptyMap())

        // Mirror of parseCharacterStoryLogs: one array per character, entries in list order, with
        // the same three field names.
        fun serializeCharacterStoryLogs(map: Map<String, List<CharacterStoryLogEntry>>): String = JSONObject().apply {
            map.forEach { (id, entries) ->
                put(id, JSONArray(entries.map {
                    // timestamp is written as a JSON number, so optLong reads it back unchanged.
                    JSONObject().put("timestamp", it.timestamp).put("label", it.label).put("summary", it.summary)
                }))
            }
        }.toString()
    }
}
