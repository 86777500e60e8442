package com.obroro.ss.discover.ui.mainscreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.obroro.ss.discover.repository.DiscoverRepository

/**
 * Makes the discover view models, each of which takes the repository it loads from as its only
 * constructor argument (DiscoverViewModel, DiscoverDetailViewModel).
 */
class DiscoverViewModelFactory(private val repository: DiscoverRepository) : ViewModelProvider.Factory {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T =
        modelClass.getConstructor(DiscoverRepository::class.java).newInstance(repository)
}
