package com.dradedex.app.data.settings

import com.dradedex.app.ui.theme.ThemeMode

// 仅写入应用主题模式。
internal fun themeModeEdit(mode: ThemeMode): PreferencesEdit =
    { preferences ->
        preferences[SettingsRepository.KEY_THEME_MODE] = mode.value
    }
