/*
 * Opens the outbox's Room database and caches a single instance; callers get it through get, then
 * reach the queue table via contentEventDao.
 */
package org.elvefen.events.outbox

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

// Schema changes are handled by fallbackToDestructiveMigration below: the database is rebuilt.
@Database(entities = [ContentEventEntity::class], version = 1, exportSchema = false)
internal abstract class EventsDatabase : RoomDatabase() {
    abstract fun contentEventDao(): ContentEventDao

    companion object {
        private const val NAME = "events_db"

        @Volatile
        private var instance: EventsDatabase? = null

        /**
         * Double-checked locking: the unlocked read skips the lock once the database is built, and
         * the second check inside synchronized stops two threads that both saw null from building
         * two databases.
         */
        fun get(context: Context): EventsDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                EventsDatabase::class.java,
                NAME,
            )
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }
}
