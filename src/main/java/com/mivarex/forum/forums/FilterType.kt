/*
 * Lists two filter choices, HOT and NEW, with no data attached.
 */
package com.mivarex.forum.forums

enum class FilterType {
  HOT,
  NEW
}
