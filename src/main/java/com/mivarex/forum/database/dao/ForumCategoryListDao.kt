/*
 * Room DAO that writes category rows and reads the whole forum_category_list table back. On a key
 * clash, insertAll replaces the existing row. Both calls are blocking.
 */
package com.mivarex.forum.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mivarex.forum.data.CategoryHolder

@Dao
interface ForumCategoryListDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(items: List<CategoryHolder>)

    @Query("SELECT * FROM forum_category_list")
    fun getAllCategories(): List<CategoryHolder>
}
