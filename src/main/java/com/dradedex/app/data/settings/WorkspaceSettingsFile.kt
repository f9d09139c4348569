/*
 * Resolves the workspace_settings.preferences_pb DataStore file through the application context,
 * so any Context gives the same file.
 */
package com.dradedex.app.data.settings

import android.content.Context
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File

internal fun workspaceSettingsFile(context: Context): File {
    return context.applicationContext.preferencesDataStoreFile("workspace_settings.preferences_pb")
}
