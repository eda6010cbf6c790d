package org.lansaria.factory

import app.di.modules2.AppModule
import org.koin.core.module.Module

object Modules {
    val mobileIdAppModules: List<Module> = listOf(AppModule)
}
