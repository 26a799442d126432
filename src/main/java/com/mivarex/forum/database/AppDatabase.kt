/*
 * Room database with one table, backed by the CategoryHolder entity, and schema export turned off.
 * Callers get it through getInstance, which builds it under a lock the first time and hands back
 * the same object on later calls. Callers then reach the rows through forumCategoryListDao. A
 * version-1 database is upgraded to version 2 by a migration that adds one column.
 */
package com.mivarex.forum.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.mivarex.forum.data.CategoryHolder
import com.mivarex.forum.database.dao.ForumCategoryListDao

@Database(
    entities = arrayOf(
        CategoryHolder::class
    ), version = 2,exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {


    abstract fun forumCategoryListDao(): ForumCategoryListDao

    companion object {

        /**
         * Cached database, read and written only inside synchronized(lock), so two threads cannot
         * each build their own copy.
         */
        private var INSTANCE: AppDatabase? = null
        private val lock = Any()

        fun getInstance(context: Context): AppDatabase {
            synchronized(lock) {
                if (INSTANCE == null) {
                    // Built from the application context, so the cached instance never keeps an
                    // Activity alive.
                    INSTANCE = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java, "forum-db"
                    ).addMigrations(MIGRATION_1_2).build()
                }
                return INSTANCE!!
            }
        }

        /**
         * Adds allow_shark_code with DEFAULT 0 so existing rows meet the NOT NULL rule. Room
         * cannot open a version-1 file without a registered path to version 2.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE forum_category_list ADD COLUMN allow_shark_code INTEGER NOT NULL DEFAULT 0;")
            }
        }
    }
}
