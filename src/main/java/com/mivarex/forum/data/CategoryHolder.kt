/*
 * Room entity storing one forum category per row of forum_category_list, keyed by category_id,
 * with its name, an allow_shark_code integer and its forums.
 */
package com.mivarex.forum.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.mivarex.forum.database.converter.CategoryHolderTypeConverters

/**
 * Room cannot store a List<Forum> column directly, so the class-level TypeConverters convert
 * forums for reading and writing.
 */
@Entity(tableName = "forum_category_list")
@TypeConverters(CategoryHolderTypeConverters::class)
data class CategoryHolder(
        @ColumnInfo(name = "category_id")
        @PrimaryKey
        val fid: Int,

        @ColumnInfo(name = "allow_shark_code")
        val allowSharkCode: Int,

        @ColumnInfo(name = "category_name")
        val name: String,

        @ColumnInfo(name = "forum_list")
        val forums: List<Forum>,
)
