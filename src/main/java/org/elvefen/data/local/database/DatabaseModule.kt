package org.elvefen.data.local.database

import androidx.room.Room
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/** File name of the social layer's Room database. */
private const val SOCIAL_DATABASE_NAME = "social_database"

/**
 * Koin module of the social layer's local database. Repositories take [SocialDatabase] and ask it
 * for their DAO. Its tables only cache what the server holds, so a schema change rebuilds the file
 * instead of migrating it.
 */
val databaseModule: Module = module {
    single {
        Room.databaseBuilder(androidContext(), SocialDatabase::class.java, SOCIAL_DATABASE_NAME)
            .fallbackToDestructiveMigration()
            .build()
    }
}
