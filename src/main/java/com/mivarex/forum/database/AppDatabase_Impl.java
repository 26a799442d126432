/*
 * Implements the Room database for one table, forum_category_list. It supplies the open helper
 * that creates, drops and validates that table, the invalidation tracker that watches it, a
 * routine that clears it, and one lazily built ForumCategoryListDao. Room calls createOpenHelper
 * and createInvalidationTracker while setting the database up. The open callbacks then forward
 * create and open events to any registered callbacks.
 */
package com.mivarex.forum.database;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import com.mivarex.forum.database.dao.ForumCategoryListDao;
import com.mivarex.forum.database.dao.ForumCategoryListDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so the double-checked locking in forumCategoryListDao publishes a fully built DAO to
   * other threads.
   */
  private volatile ForumCategoryListDao _forumCategoryListDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `forum_category_list` (`category_id` INTEGER NOT NULL, `allow_shark_code` INTEGER NOT NULL, `category_name` TEXT NOT NULL, `forum_list` TEXT NOT NULL, PRIMARY KEY(`category_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash that RoomOpenHelper checks on open; it must equal the first
        // hash string passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"6a615b01ca0c4e981f30d8d6424df4ca\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `forum_category_list`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before registered callbacks run, so a
        // callback that queries or observes tables sees a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Describes the expected schema; the last Column argument is the primary-key position, 1
        // for category_id and 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsForumCategoryList = new HashMap<String, TableInfo.Column>(4);
        _columnsForumCategoryList.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 1));
        _columnsForumCategoryList.put("allow_shark_code", new TableInfo.Column("allow_shark_code", "INTEGER", true, 0));
        _columnsForumCategoryList.put("category_name", new TableInfo.Column("category_name", "TEXT", true, 0));
        _columnsForumCategoryList.put("forum_list", new TableInfo.Column("forum_list", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysForumCategoryList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesForumCategoryList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoForumCategoryList = new TableInfo("forum_category_list", _columnsForumCategoryList, _foreignKeysForumCategoryList, _indicesForumCategoryList);
        final TableInfo _existingForumCategoryList = TableInfo.read(_db, "forum_category_list");
        // If the table on disk after a migration differs, this throws and shows both schemas side
        // by side.
        if (! _infoForumCategoryList.equals(_existingForumCategoryList)) {
          throw new IllegalStateException("Migration didn't properly handle forum_category_list(com.mivarex.forum.data.CategoryHolder).\n"
                  + " Expected:\n" + _infoForumCategoryList + "\n"
                  + " Found:\n" + _existingForumCategoryList);
        }
      }
    }, "6a615b01ca0c4e981f30d8d6424df4ca", "5f51093efda9e07057afea2dfba0a62f");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "forum_category_list");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since the delete and vacuum block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `forum_category_list`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether or not the delete succeeded; the full WAL
      // checkpoint moves the log into the main file before vacuuming.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot run VACUUM inside a transaction, so it is skipped while the caller still
      // holds an outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ForumCategoryListDao forumCategoryListDao() {
    // Fast path without locking; the second null check inside the synchronized block keeps two
    // threads from each creating a DAO, so one instance is shared.
    if (_forumCategoryListDao != null) {
      return _forumCategoryListDao;
    } else {
      synchronized(this) {
        if(_forumCategoryListDao == null) {
          _forumCategoryListDao = new ForumCategoryListDao_Impl(this);
        }
        return _forumCategoryListDao;
      }
    }
  }
}
