package com.mivarex.forum

import android.content.Context

import com.mivarex.forum.data.source.ForumRepository
import com.mivarex.forum.data.source.local.ForumLocalDataSource
import com.mivarex.forum.data.source.remote.ForumRemoteDataSource
import com.mivarex.forum.database.AppDatabase

/**
 * A service locator for the [ForumRepository].
 * This  is the main dependency injection from which dependencies are resolved.
 */
object Injection {
    /**
     * Provides the [ForumRepository] backed by the remote and local data sources.
     */
    fun provideForumRepository(context: Context): ForumRepository {
        // Each call resolves the repository through getInstance, passing the remote source and a
        // local source backed by the app database's category list DAO.
        return ForumRepository.getInstance(
            ForumRemoteDataSource.getInstance(context),
            ForumLocalDataSource.getInstance(context, AppDatabase.getInstance(context).forumCategoryListDao())
        )
    }
}
