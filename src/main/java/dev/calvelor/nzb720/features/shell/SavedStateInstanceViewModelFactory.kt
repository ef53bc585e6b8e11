/*
 * ViewModel factory that builds a SavedStateHandle from the creation extras and passes it to the
 * supplied lambda, returning the result cast unchecked to the requested type; the requested class
 * is ignored.
 */
package dev.calvelor.nzb720.features.shell

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

internal class SavedStateInstanceViewModelFactory(
    private val createViewModel: (SavedStateHandle) -> Any?,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <R : ViewModel> create(
        modelClass: Class<R>,
        extras: CreationExtras,
    ): R = createViewModel(extras.createSavedStateHandle()) as R
}
