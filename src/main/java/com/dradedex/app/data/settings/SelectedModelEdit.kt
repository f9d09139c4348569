package com.dradedex.app.data.settings

// 仅写入当前选中模型名。
internal fun selectedModelEdit(model: String): PreferencesEdit =
    { preferences ->
        preferences[SettingsRepository.KEY_SELECTED_MODEL] = model.trim()
    }
