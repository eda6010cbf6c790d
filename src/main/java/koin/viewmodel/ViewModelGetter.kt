package koin.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelGetter(
    val provider: ViewModelProvider,
    val parameters: ViewModelParameters<*>,
    val clazz: Class<out ViewModel>
) : () -> ViewModel {
    override fun invoke(): ViewModel {
        // When parameters.qualifier is set, its toString() is passed with clazz; otherwise only clazz.
        return if (parameters.qualifier != null) provider.get(parameters.qualifier.toString(), clazz) else provider.get(clazz)
    }
}
