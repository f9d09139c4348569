package com.dradedex.app.ui.character

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content of a character item's overflow menu. Every entry closes the menu before
 * running its action; the click handlers are remembered per action.
 */
internal class CharacterListItemMenuContent(
    private val onExport: () -> Unit,
    private val onExportJson: () -> Unit,
    private val onExportPng: () -> Unit,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {

    /**
     * Emits five items in fixed order: export, export JSON, export PNG, edit, delete. Each handler
     * lives in its own replaceable group with a fixed key, so reordering items or changing keys
     * drops the remembered handlers.
     */
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C781@38823L36,778@38608L277,786@39131L40,783@38910L287,791@39442L39,788@39222L285,795@39639L125,793@39532L258,802@39963L127,800@39815L301:CharacterListScreen.kt#meqx67")
        // When the changed mask matches and the composer allows skipping, the whole body is
        // skipped and the previous items are kept.
        if (changed and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The trace start and end are both guarded by the same check, so they stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1786202717,
                    changed,
                    -1,
                    "com.dradedex.app.ui.character.CharacterListItem.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CharacterListScreen.kt:778)"
                )
            }
            DropdownMenuItem(
                `ComposableSingletons$CharacterListScreenKt`.INSTANCE.`getLambda_33$app_debug`(),
                run {
                    composer.startReplaceableGroup(136339228)
                    sourceInformation(composer, "CC(remember):CharacterListScreen.kt#9igjgp")
                    // The handler is rebuilt only when onExport changes. menuExpanded is not
                    // compared, so the handler keeps the state it was built with.
                    val invalid = composer.changed(onExport)
                    var result = composer.rememberedValue()
                    // Composer.Empty means this slot has nothing remembered yet, as on first
                    // composition.
                    if (invalid || result === Composer.Empty) {
                        result = ExportMenuItemClick(
                            onExport,
                            menuExpanded
                        )
                        composer.updateRememberedValue(result)
                    }
                    // Each start must be matched by an end before the next item, so every item's
                    // remembered slot stays separate.
                    composer.endReplaceableGroup()
                    result as Function0<Unit>
                },
                null,
                `ComposableSingletons$CharacterListScreenKt`.INSTANCE.`getLambda_34$app_debug`(),
                null,
                false,
                null,
                null,
                null,
                composer,
                0xc06,
                0x1f4
            )
            // Same remember pattern, keyed on onExportJson with its own group key.
            DropdownMenuItem(
                `ComposableSingletons$CharacterListScreenKt`.INSTANCE.`getLambda_35$app_debug`(),
                run {
                    composer.startReplaceableGroup(136349088)
                    sourceInformation(composer, "CC(remember):CharacterListScreen.kt#9igjgp")
                    val invalid = composer.changed(onExportJson)
                    var result = composer.rememberedValue()
                    if (invalid || result === Composer.Empty) {
                        result = ExportJsonMenuItemClick(
                            onExportJson,
                            menuExpanded
                        )
                        composer.updateRememberedValue(result)
                    }
                    composer.endReplaceableGroup()
                    result as Function0<Unit>
                },
                null,
                `ComposableSingletons$CharacterListScreenKt`.INSTANCE.`getLambda_36$app_debug`(),
                null,
                false,
                null,
                null,
                null,
                composer,
                0xc06,
                0x1f4
            )
            // Same remember pattern, keyed on onExportPng with its own group key.
            DropdownMenuItem(
                `ComposableSingletons$CharacterListScreenKt`.INSTANCE.`getLambda_37$app_debug`(),
                run {
                    composer.startReplaceableGroup(136359039)
                    sourceInformation(composer, "CC(remember):CharacterListScreen.kt#9igjgp")
                    val invalid = composer.changed(onExportPng)
                    var result = composer.rememberedValue()
                    if (invalid || result === Composer.Empty) {
                        result = ExportPngMenuItemClick(
                            onExportPng,
                            menuExpanded
                        )
                        composer.updateRememberedValue(result)
                    }
                    composer.endReplaceableGroup()
                    result as Function0<Unit>
                },
                null,
                `ComposableSingletons$CharacterListScreenKt`.INSTANCE.`getLambda_38$app_debug`(),
                null,
                false,
                null,
                null,
                null,
                composer,
                0xc06,
                0x1f4
            )
            // Edit and delete pass null where the export items pass a lambda, and they use
            // different flag values.
            DropdownMenuItem(
                `ComposableSingletons$CharacterListScreenKt`.INSTANCE.`getLambda_39$app_debug`(),
                run {
                    composer.startReplaceableGroup(136365429)
                    sourceInformation(composer, "CC(remember):CharacterListScreen.kt#9igjgp")
                    val invalid = composer.changed(onEdit)
                    var result = composer.rememberedValue()
                    if (invalid || result === Composer.Empty) {
                        result = EditMenuItemClick(
                            onEdit,
                            menuExpanded
                        )
                        composer.updateRememberedValue(result)
                    }
                    composer.endReplaceableGroup()
                    result as Function0<Unit>
                },
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                composer,
                0x6,
                0x1fc
            )
            // Delete is always the last entry; its handler is remembered against onDelete only.
            DropdownMenuItem(
                `ComposableSingletons$CharacterListScreenKt`.INSTANCE.`getLambda_40$app_debug`(),
                run {
                    composer.startReplaceableGroup(136375799)
                    sourceInformation(composer, "CC(remember):CharacterListScreen.kt#9igjgp")
                    val invalid = composer.changed(onDelete)
                    var result = composer.rememberedValue()
                    if (invalid || result === Composer.Empty) {
                        result = DeleteMenuItemClick(
                            onDelete,
                            menuExpanded
                        )
                        composer.updateRememberedValue(result)
                    }
                    composer.endReplaceableGroup()
                    result as Function0<Unit>
                },
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                composer,
                0x6,
                0x1fc
            )
            // This matches the start above only when a trace is running.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
