/*
 * Wraps one integer, qiandao_status, with value equality and a generated copy method.
 */
package com.mivarex.forum.data

data class SignDataBean(val qiandao_status: Int)
