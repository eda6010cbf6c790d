package app.di.modules;

import java.util.List;

import kotlin.collections.CollectionsKt__CollectionsKt;

public final class ItemRegistry {
    /**
     * The four module objects, kept in the order listed.
     */
    public static final List<f.b.c.j.a> items = CollectionsKt__CollectionsKt.listOf(new f.b.c.j.a[]{ServicesModule.module, DataSourceModule.module, StorageModule.module,
            FirebaseModule.module});
}
