package com.obroro.ss.discover.ui.mainscreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.obroro.ss.discover.repository.DiscoverRepository

/**
 * Builds the DiscoverViewModel over the given repository.
 */
class DiscoverViewModelFactory(private val repository: DiscoverRepository) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DiscoverViewModel(repository) as T
}
