package com.dradedex.app.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.viewModelScope
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import com.dradedex.app.ui.chat.ChatAttachment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.CRC32
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Character cards of one ChatViewModel: save, delete, duplicate, stories, export and import. */
internal class ChatCharacters(private val vm: ChatViewModel) {
    private val context get() = vm.container.context

    fun updateCharacter(character: CharacterCardEntity) {
        vm.viewModelScope.launch { vm.characterRepository.save(character.copy(updatedAt = System.currentTimeMillis())) }
    }

    /** Deletes the card and its conversations, with their messages. */
    fun deleteCharacter(id: String) {
        vm.viewModelScope.launch {
            vm.conversationRepository.getForCharacter(id).forEach { vm.conversationRepository.delete(it.id) }
            vm.characterRepository.delete(id)
        }
    }

    /** A second card with the same content under a new id. */
    fun duplicateCharacter(id: String) {
        vm.viewModelScope.launch {
            val character = vm.characterRepository.getById(id) ?: return@launch
            val now = System.currentTimeMillis()
            vm.characterRepository.save(character.copy(id = UUID.randomUUID().toString(), createdAt = now, updatedAt = now))
        }
    }

    /**
     * A story is a card of its own (the first message is its greeting) with a conversation titled
     * "故事：<name>", which the list shows among the conversations.
     */
    fun createStory(name: String, description: String, scenario: String, firstMessage: String, systemPrompt: String) {
        vm.viewModelScope.launch {
            val character = CharacterCardEntity(
                name = name, description = description, scenario = scenario, greeting = firstMessage, systemPrompt = systemPrompt,
            )
            vm.characterRepository.save(character)
            vm.conversationRepository.save(characterConversation(character, "故事：$name"))
        }
    }

    /** A new conversation with the character, selected at once. */
    fun createCharacterConversation(character: CharacterCardEntity) {
        vm.viewModelScope.launch {
            val conversation = characterConversation(character, character.name)
            vm.conversationRepository.save(conversation)
            vm.selectConversation(conversation.id)
        }
    }

    /** A group conversation of the characters; the first one's chat opens it. */
    fun createGroupChat(characters: List<CharacterCardEntity>) {
        val first = characters.firstOrNull() ?: return
        vm.viewModelScope.launch {
            vm.conversationRepository.save(
                characterConversation(first, characters.joinToString("、") { it.name })
                    .copy(conversationType = "group", participantCharacterIds = characters.joinToString(",") { it.id })
            )
        }
    }

    fun renameConversation(id: String, title: String) {
        vm.viewModelScope.launch {
            vm.conversationRepository.getById(id)?.let { vm.conversationRepository.save(it.copy(title = title)) }
        }
    }

    fun deleteConversation(id: String) {
        vm.viewModelScope.launch { vm.conversationRepository.delete(id) }
    }

    private fun characterConversation(character: CharacterCardEntity, title: String) = ConversationEntity(
        title = title,
        characterId = character.id,
        conversationType = "character",
        model = character.modelId,
        temperature = character.temperature,
    )

    /** The card as the JSON that export writes, import reads and sharing sends. */
    fun characterJson(character: CharacterCardEntity): String = JSONObject()
        .put("name", character.name)
        .put("avatarUrl", character.avatarUrl)
        .put("avatarGlyph", character.avatarGlyph)
        .put("description", character.description)
        .put("greeting", character.greeting)
        .put("scenario", character.scenario)
        .put("systemPrompt", character.systemPrompt)
        .put("userPersona", character.userPersona)
        .put("tags", character.tags)
        .put("modelId", character.modelId)
        .put("temperature", character.temperature)
        .put("elevenLabsVoiceId", character.elevenLabsVoiceId)
        .put("openAiVoicePreset", character.openAiVoicePreset)
        .toString(2)

    /**
     * A new card (new id) from that JSON, or from a card file's "data" object with first_mes and
     * system_prompt; null when it names no character.
     */
    private fun parseCharacter(json: String): CharacterCardEntity? {
        val root = JSONObject(json)
        val o = root.optJSONObject("data") ?: root
        val name = o.optString("name").trim()
        if (name.isEmpty()) return null
        return CharacterCardEntity(
            name = name,
            avatarUrl = o.optString("avatarUrl"),
            avatarGlyph = o.optString("avatarGlyph"),
            description = o.optString("description"),
            greeting = o.optString("greeting").ifEmpty { o.optString("first_mes") },
            scenario = o.optString("scenario"),
            systemPrompt = o.optString("systemPrompt").ifEmpty { o.optString("system_prompt") },
            userPersona = o.optString("userPersona"),
            tags = o.optString("tags"),
            modelId = o.optString("modelId"),
            temperature = o.optDouble("temperature", 0.8).toFloat(),
            elevenLabsVoiceId = o.optString("elevenLabsVoiceId"),
            openAiVoicePreset = o.optString("openAiVoicePreset"),
        )
    }

    fun exportCharacterToJsonUri(characterId: String, uri: Uri, onResult: (Boolean) -> Unit) =
        export(characterId, uri, onResult) { character, out -> out.write(characterJson(character).toByteArray()) }

    fun exportCharacterToPngUri(characterId: String, uri: Uri, onResult: (Boolean) -> Unit) =
        export(characterId, uri, onResult) { character, out -> out.write(pngCard(character)) }

    private fun export(characterId: String, uri: Uri, onResult: (Boolean) -> Unit, write: (CharacterCardEntity, OutputStream) -> Unit) {
        vm.viewModelScope.launch {
            val written = runCatching {
                val character = vm.characterRepository.getById(characterId) ?: error("角色不存在")
                withContext(Dispatchers.IO) {
                    context.contentResolver.openOutputStream(uri, "wt")!!.use { write(character, it) }
                }
            }
            onResult(written.isSuccess)
        }
    }

    /**
     * The PNG card: the avatar, or a plain square in the glyph avatar's colour, carrying the card
     * JSON base64-encoded in a tEXt chunk named "chara" right after IHDR.
     */
    private fun pngCard(character: CharacterCardEntity): ByteArray {
        val bitmap = avatarBitmap(character.avatarUrl)
            ?: Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFFD9E2.toInt()) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val text = "chara".toByteArray() + 0.toByte() +
            Base64.encodeToString(characterJson(character).toByteArray(), Base64.NO_WRAP).toByteArray()
        // The 8-byte signature and the 25-byte IHDR chunk come first.
        return png.copyOfRange(0, 33) + pngChunk("tEXt", text) + png.copyOfRange(33, png.size)
    }

    private fun pngChunk(type: String, data: ByteArray): ByteArray {
        val typed = type.toByteArray() + data
        val crc = CRC32().apply { update(typed) }.value.toInt()
        return ByteBuffer.allocate(data.size + 12).putInt(data.size).put(typed).putInt(crc).array()
    }

    /** The avatar picture (a path, or a content or file URI); null when it can't be read. */
    private fun avatarBitmap(url: String): Bitmap? = runCatching {
        val uri = if (url.startsWith("/")) Uri.fromFile(File(url)) else Uri.parse(url)
        context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
    }.getOrNull()

    /** Imports a JSON card or a PNG card as a new character; null when the file holds none. */
    fun importCharacterFromUri(uri: Uri, onResult: (CharacterCardEntity?) -> Unit) {
        vm.viewModelScope.launch {
            val character = runCatching {
                val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
                val isPng = bytes.size > 8 && bytes[0] == 0x89.toByte() && String(bytes, 1, 3, Charsets.ISO_8859_1) == "PNG"
                parseCharacter(if (isPng) charaJson(bytes) else bytes.decodeToString())?.also { vm.characterRepository.save(it) }
            }.getOrNull()
            onResult(character)
        }
    }

    /** The JSON in the PNG's "chara" tEXt chunk. */
    private fun charaJson(png: ByteArray): String {
        val buffer = ByteBuffer.wrap(png)
        buffer.position(8)
        while (buffer.remaining() >= 12) {
            val length = buffer.int
            val start = buffer.position() + 4
            val type = String(png, buffer.position(), 4, Charsets.ISO_8859_1)
            val text = if (type == "tEXt") String(png, start, length, Charsets.ISO_8859_1) else ""
            if (text.substringBefore('\u0000') == "chara") {
                return String(Base64.decode(text.substringAfter('\u0000'), Base64.DEFAULT))
            }
            buffer.position(start + length + 4)
        }
        error("PNG 中没有角色数据")
    }

    fun persistImageAttachment(uri: Uri, onDone: (ChatAttachment) -> Unit) = persist { vm.persistImageAttachment(onDone, uri) }

    fun persistFileAttachment(uri: Uri, onDone: (ChatAttachment) -> Unit) = persist { vm.persistFileAttachment(onDone, uri) }

    fun persistCameraAttachment(bitmap: Bitmap, onDone: (ChatAttachment) -> Unit) = persist { vm.persistCameraAttachment(onDone, bitmap) }

    // A failed copy is reported like the chat's other errors instead of ending the app.
    private fun persist(block: suspend () -> Unit) {
        vm.viewModelScope.launch {
            runCatching { block() }.onFailure { vm._errorFlow.tryEmit(it.message ?: "附件添加失败") }
        }
    }
}
