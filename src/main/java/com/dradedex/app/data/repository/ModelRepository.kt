/*
 * Keeps saved providers in one DAO and the model names fetched for each provider in another, and
 * keeps the two in step. Deleting a provider first removes its models. Refreshing a provider's
 * list carries its favourite flags across. Model rows get the id "<providerId>:<name>", so the
 * same name under two providers stays as two separate rows.
 */
package com.dradedex.app.data.repository

import com.dradedex.app.data.db.dao.ModelInfoDao
import com.dradedex.app.data.db.dao.SavedModelDao
import com.dradedex.app.data.db.entity.ModelInfo
import com.dradedex.app.data.db.entity.SavedModelEntity
import kotlinx.coroutines.flow.Flow

/** Saved providers and the models fetched from them. */
class ModelRepository(
    private val dao: SavedModelDao,
    private val modelInfoDao: ModelInfoDao,
) {
    fun observeAll(): Flow<List<SavedModelEntity>> = dao.observeAll()

    fun observeModels(): Flow<List<ModelInfo>> = modelInfoDao.observeAll()

    fun observeFavoriteModels(): Flow<List<ModelInfo>> = modelInfoDao.observeFavorites()

    suspend fun getAll(): List<SavedModelEntity> = dao.getAll()

    suspend fun getById(id: Long): SavedModelEntity? = dao.getById(id)

    suspend fun getActive(): SavedModelEntity? = dao.getActive()

    /** The first provider saved becomes the active one. */
    suspend fun add(name: String, baseUrl: String, apiKey: String): Long {
        // Checked before the insert, so the new provider gets isActive = true only when no
        // provider is saved yet. Any later provider is added inactive, and switching to it takes
        // activate().
        val first = dao.getAll().isEmpty()
        return dao.insert(SavedModelEntity(name = name, baseUrl = baseUrl, apiKey = apiKey, isActive = first))
    }

    suspend fun update(model: SavedModelEntity) = dao.update(model)

    suspend fun activate(id: Long) = dao.activate(id)

    suspend fun delete(id: Long) {
        // Models are removed first, so no model row is left holding the id of a provider that no
        // longer exists.
        modelInfoDao.deleteForProvider(id)
        dao.delete(id)
    }

    suspend fun getModels(providerId: Long): List<ModelInfo> = modelInfoDao.getForProvider(providerId)

    /** Replaces the provider's model list, keeping the favourite flags of names it had before. */
    suspend fun replaceModels(providerId: Long, names: List<String>) {
        // Read before the delete below, which would otherwise wipe the flags. Favourites whose
        // names are missing from the new list are dropped.
        val favorites = modelInfoDao.getForProvider(providerId).filter { it.isFavorite }.map { it.name }.toSet()
        modelInfoDao.deleteForProvider(providerId)
        // distinct() drops repeated names, which would otherwise produce the same id twice. For
        // example, provider 3 with names [a, a, b], where a was a favourite, ends with rows 3:a
        // (favourite) and 3:b (not a favourite).
        modelInfoDao.upsertAll(names.distinct().map { ModelInfo("$providerId:$it", providerId, it, it in favorites) })
    }

    suspend fun toggleFavorite(modelId: String) = modelInfoDao.toggleFavorite(modelId)

    /** Forgets every fetched model list; the providers stay. */
    suspend fun clearModels() = modelInfoDao.deleteAll()
}
