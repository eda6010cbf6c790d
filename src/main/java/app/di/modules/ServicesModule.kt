/*
 * Registers factories for three view models, each passed through markAsViewModel; their
 * constructor arguments come from get() calls.
 */
package app.di.modules

import app.access.viewmodel.RequestAccessViewModel
import app.animation.callbacks.declareModule
import app.animation.callbacks.markAsViewModel
import app.invite.actions.KeyViewModel
import app.keys.viewmodel.KeyListViewModel

val ServicesModule = declareModule {

    // Each of the four get() calls fills one positional constructor argument, with its type taken
    // from KeyViewModel's parameters.
    factory {
        KeyViewModel(
            get(),
            get(),
            get(),
            get()
        )
    }.markAsViewModel()

    factory {
        RequestAccessViewModel(context = get())
    }.markAsViewModel()

    factory {
        KeyListViewModel(context = get())
    }.markAsViewModel()

}
