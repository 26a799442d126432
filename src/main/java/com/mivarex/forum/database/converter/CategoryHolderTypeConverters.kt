/*
 * Room type converters that turn a List<Forum> into a JSON string with Gson and back, so the list
 * fits in one column.
 */
package com.mivarex.forum.database.converter

import androidx.room.TypeConverter
import com.mivarex.forum.data.Forum
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.jvm.JvmStatic

class CategoryHolderTypeConverters {
    companion object {
        @TypeConverter
        @JvmStatic
        fun forumListToString(forums: List<Forum>): String {
            val gson = Gson()
            return gson.toJson(forums)
        }

        @TypeConverter
        @JvmStatic
        fun stringToForumList(string: String): List<Forum>? {
            // The TypeToken keeps the generic element type, so Gson builds Forum objects rather
            // than untyped maps.
            val listType = object : TypeToken<List<Forum>>() {}.type
            return Gson().fromJson(string, listType)
        }
    }
}
