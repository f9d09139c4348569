/*
 * Runs the view model's provider account query and passes its result, success or failure, straight
 * to the callback.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.data.remote.ProviderAccountInfo

/** 查询 provider 账户信息 */
internal suspend fun SettingsViewModel.queryProviderAccount(
    provider: SavedModelEntity,
    onResult: (Result<ProviderAccountInfo>) -> Unit
) {
    onResult(providerAccountService.queryAccount(provider))
}
