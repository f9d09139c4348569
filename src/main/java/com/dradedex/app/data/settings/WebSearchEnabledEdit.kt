package com.dradedex.app.data.settings

// 仅写入联网搜索开关。
internal fun webSearchEnabledEdit(enabled: Boolean): PreferencesEdit =
    { p ->
        p[SettingsRepository.KEY_WEB_SEARCH_ENABLED] = enabled
    }
