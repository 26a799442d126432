/*
 * Wraps a non-null list of Forum entries as one value.
 */
package com.mivarex.forum.data

data class RelatedForumList(val forums: List<Forum>)
