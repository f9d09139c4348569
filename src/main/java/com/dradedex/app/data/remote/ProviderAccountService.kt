package com.dradedex.app.data.remote

import com.dradedex.app.data.db.entity.SavedModelEntity

/** A provider account's balance. */
data class ProviderAccountInfo(val balance: String, val currency: String = "")

class ProviderAccountService(private val client: ProviderClient) {
    suspend fun queryAccount(provider: SavedModelEntity): Result<ProviderAccountInfo> = TODO("settings")
}
