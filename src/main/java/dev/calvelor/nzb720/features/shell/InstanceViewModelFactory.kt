/*
 * ViewModel factory that ignores the requested class and returns whatever the supplied lambda
 * builds, cast unchecked to the requested type.
 */
package dev.calvelor.nzb720.features.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class InstanceViewModelFactory(
    private val createViewModel: () -> Any?,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <R : ViewModel> create(modelClass: Class<R>): R = createViewModel() as R
}
