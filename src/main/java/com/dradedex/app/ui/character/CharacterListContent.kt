/*
 * Emits one list row per character in filteredCharacters into a lazy list, keyed by character id.
 * Each row reads its two creative-preset flags from the id-keyed maps. It also binds every
 * per-character callback to that row's character before passing it to CharacterListItem. The class
 * is itself a function of LazyListScope, so an instance can be passed wherever a lazy list content
 * lambda is expected.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.dradedex.app.data.db.entity.CharacterCardEntity

internal class CharacterListContent(
    private val filteredCharacters: List<CharacterCardEntity>,
    private val creativePresetEnabledByCharacter: Map<String, Boolean>,
    private val creativePresetAffectsPersonaByCharacter: Map<String, Boolean>,
    private val onSelectCharacter: (CharacterCardEntity) -> Unit,
    private val onEditCharacter: (CharacterCardEntity) -> Unit,
    private val onDeleteCharacter: (CharacterCardEntity) -> Unit,
    private val onExportCharacter: (CharacterCardEntity) -> Unit,
    private val onExportCharacterJson: (CharacterCardEntity) -> Unit,
    private val onExportCharacterPng: (CharacterCardEntity) -> Unit,
    private val onDuplicateCharacter: (CharacterCardEntity) -> Unit,
    private val onNewConversation: (CharacterCardEntity) -> Unit,
    private val onToggleCreativePreset: (CharacterCardEntity, Boolean) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Row keys come from character.id, so ids must be unique within filteredCharacters,
        // because Compose rejects a key used twice in one list.
        scope.items(
            items = filteredCharacters,
            key = { character -> character.id },
        ) { character ->
            val creativePresetChip = creativePresetEnabledByCharacter[character.id] == true
            val creativePresetAffectsPersonaChip = creativePresetAffectsPersonaByCharacter[character.id] == true
            // Keyed on both the callback and the character, remember hands back the same lambda
            // across recompositions until either one changes, keeping the row's parameters stable.
            val onSelectCard = remember(onSelectCharacter, character) {
                { onSelectCharacter(character) }
            }
            val onEditCard = remember(onEditCharacter, character) {
                { onEditCharacter(character) }
            }
            val onDeleteCard = remember(onDeleteCharacter, character) {
                { onDeleteCharacter(character) }
            }
            val onExportCard = remember(onExportCharacter, character) {
                { onExportCharacter(character) }
            }
            val onExportJsonCard = remember(onExportCharacterJson, character) {
                { onExportCharacterJson(character) }
            }
            val onExportPngCard = remember(onExportCharacterPng, character) {
                { onExportCharacterPng(character) }
            }
            // onToggleCreativePreset forwards the Boolean it receives from the row together with
            // the character, so the caller learns both which card and which new state.
            CharacterListItem(
                character = character,
                creativePresetChip = creativePresetChip,
                creativePresetAffectsPersonaChip = creativePresetAffectsPersonaChip,
                onSelect = onSelectCard,
                onEdit = onEditCard,
                onDelete = onDeleteCard,
                onExport = onExportCard,
                onExportJson = onExportJsonCard,
                onExportPng = onExportPngCard,
                onDuplicate = { onDuplicateCharacter(character) },
                onNewConversation = { onNewConversation(character) },
                onToggleCreativePreset = { onToggleCreativePreset(character, it) },
            )
        }
    }
}
