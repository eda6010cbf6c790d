/*
 * Gathers the services, data source, storage and Firebase Koin modules into one static list built
 * once when the class loads.
 */
package app.di.modules;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.koin.core.module.Module;

public final class ItemRegistry {
    public static final List<Module> items = CollectionsKt.listOf(new Module[]{ServicesModuleKt.getServicesModule(), DataSourceModuleKt.getDataSourceModule(), StorageModuleKt.getStorageModule(),
            FirebaseModuleKt.getFirebaseModule()});
}
