/*
 * Builds the four view models for ViewModelProvider, each factory handing the same AppContainer to
 * the one view model type it makes. No factory reads modelClass, so create returns its own view
 * model whatever class is asked for, and the unchecked cast to T holds only when the caller
 * requests that class.
 */
package com.dradedex.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dradedex.app.core.AppContainer
import com.dradedex.app.viewmodel.ChatViewModel
import com.dradedex.app.viewmodel.ImageGenerationViewModel
import com.dradedex.app.viewmodel.MemoryViewModel
import com.dradedex.app.viewmodel.SettingsViewModel

class ChatViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(container) as T
}

class SettingsViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SettingsViewModel(container) as T
}

class ImageGenerationViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ImageGenerationViewModel(container) as T
}

class MemoryViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MemoryViewModel(container) as T
}
