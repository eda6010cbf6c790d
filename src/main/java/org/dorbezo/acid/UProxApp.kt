/*
 * Sets up the app process: a Koin declaration combining ItemRegistry.items with
 * Modules.mobileIdAppModules is built, Firebase is initialized if it is missing, and Koin is
 * restarted with that declaration. Only after Koin is running does it register a key-change
 * observer on Api, which asks KeyWidgetProvider to redraw all its placed widgets.
 */
package org.dorbezo.acid

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent

import androidx.lifecycle.Observer

import app.di.modules.ItemRegistry

import com.google.firebase.FirebaseApp

import org.dorbezo.acid.widget.KeyWidgetProvider
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.logger.Level
import org.lansaria.Api
import org.lansaria.factory.Modules

import kotlinx.coroutines.MainScope

class UProxApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // The lambda only describes the setup and runs when startKoin applies it; Level.ERROR
        // limits Koin's own logging to errors.
        val setup: KoinApplication.() -> Unit = {
            androidLogger(Level.ERROR)
            androidContext(this@UProxApp)

            modules(
                ItemRegistry.items +
                        Modules.mobileIdAppModules
            )
        }

        // FirebaseApp takes its options from the string resources. It and Koin are process-wide,
        // so a later Application in the same process reuses the first FirebaseApp and restarts Koin.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
        // startKoin throws when a global Koin context already exists, and stopKoin does nothing
        // when there is none, so calling it first lets startKoin succeed in both cases.
        stopKoin()

        startKoin(appDeclaration = setup)

        // Refresh every key widget whenever the keys change
        Api.observeKeyChanges(Observer {
            val context = applicationContext

            // An explicit intent reaches only KeyWidgetProvider, whose AppWidgetProvider base
            // turns ACTION_APPWIDGET_UPDATE plus the id extra into an onUpdate call.
            val updateIntent = Intent(context, KeyWidgetProvider::class.java)
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

            // With no widgets placed this is an empty array, and AppWidgetProvider then skips
            // onUpdate.
            val ids = AppWidgetManager.getInstance(context.applicationContext)
                .getAppWidgetIds(
                    ComponentName(context.applicationContext, KeyWidgetProvider::class.java)
                )

            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            context.sendBroadcast(updateIntent)
        }, MainScope())
    }
}
