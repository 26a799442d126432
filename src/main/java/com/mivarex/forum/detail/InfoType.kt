/*
 * Enumerates six kinds: posts, reply comments, likes, votes, favourites and profiles.
 */
package com.mivarex.forum.detail

enum class InfoType {
  // 帖子
  POST,
  // 评论
  REPLY_COMMENT,
  LIKE,
  VOTE,
  FAVORITE,
  PROFILE
}
