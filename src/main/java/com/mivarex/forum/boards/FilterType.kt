/*
 * Three fixed filter values, in the order HOT, NEW, DIGEST.
 */
package com.mivarex.forum.boards

enum class FilterType {
  HOT, NEW, DIGEST
}
