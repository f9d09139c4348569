package com.dradedex.app.data.settings

import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

// DataStore 读取出错时记录日志并发出空偏好,即回落默认值。
internal fun settingsFlowCatch(): suspend FlowCollector<Preferences>.(Throwable) -> Unit =
    { e ->
        Log.e("SettingsRepo", "DataStore flow error, emitting defaults", e)
        emit(emptyPreferences())
    }
