/*
 * Reads and writes category rows in the forum_category_list table through Room. The constructor
 * builds an insertion adapter whose INSERT OR REPLACE statement binds a holder's id, flag, name
 * and forum list, with the list turned into one string by the type converter. insertAll runs that
 * adapter over a whole list inside one transaction. getAllCategories maps each cursor row back
 * into a holder, using the reverse conversion for the forum list.
 */
package com.mivarex.forum.database.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.mivarex.forum.data.CategoryHolder;
import com.mivarex.forum.data.Forum;
import com.mivarex.forum.database.converter.CategoryHolderTypeConverters;

import java.util.ArrayList;
import java.util.List;

public class ForumCategoryListDao_Impl implements ForumCategoryListDao {
    private final RoomDatabase db;

    private final EntityInsertionAdapter insertionAdapterOfCategoryHolder;

    public ForumCategoryListDao_Impl(RoomDatabase db) {
        this.db = db;
        this.insertionAdapterOfCategoryHolder = new EntityInsertionAdapter<CategoryHolder>(db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that conflicts on a unique constraint get overwritten
                // instead of failing the insert.
                return "INSERT OR REPLACE INTO `forum_category_list`(`category_id`,`allow_shark_code`,`category_name`,`forum_list`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CategoryHolder value) {
                // Placeholders are 1-based and follow the column order listed in the query.
                stmt.bindLong(1, value.getFid());
                stmt.bindLong(2, value.getAllowSharkCode());
                // bindString rejects null, so a missing name is stored as SQL NULL instead.
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                String _tmp;
                // The whole forum list is stored as a single text column, produced by the
                // converter.
                _tmp = CategoryHolderTypeConverters.forumListToString(value.getForums());

                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
            }
        };
    }

    @Override
    public void insertAll(List<CategoryHolder> holders) {
        // Either every holder is written or none is: if insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back.
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfCategoryHolder.insert(holders);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<CategoryHolder> getAllCategories() {
        // The query has no placeholders, so zero bind arguments are reserved.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM forum_category_list", 0);
        Cursor _cursor = this.db.query(_statement);
        try {
            // Indices are resolved once by column name before the loop, and a missing column
            // throws instead of reading wrong data.
            int _cursorIndexOfFId = _cursor.getColumnIndexOrThrow("category_id");
            int _cursorIndexOfAllowSharkCode = _cursor.getColumnIndexOrThrow("allow_shark_code");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("category_name");
            int _cursorIndexOfForums = _cursor.getColumnIndexOrThrow("forum_list");
            // The list is presized to the row count; an empty table yields an empty list, not
            // null.
            List<CategoryHolder> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                CategoryHolder _item;
                int _tmpFid;
                _tmpFid = _cursor.getInt(_cursorIndexOfFId);
                int _tmpAllowSharkCode;
                _tmpAllowSharkCode = _cursor.getInt(_cursorIndexOfAllowSharkCode);
                String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                List<Forum> _tmpForums;
                _tmpForums = CategoryHolderTypeConverters.stringToForumList(_cursor.getString(_cursorIndexOfForums));
                _item = new CategoryHolder(_tmpFid, _tmpAllowSharkCode, _tmpName, _tmpForums);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the statement released even when mapping throws; release
            // hands the query object back to Room's pool.
            _cursor.close();
            _statement.release();
        }
    }
}
