package com.mivarex.forum.data

//积分
 data class UserPointsBean(
     val total_points: Int,//总积分
     val points_rules_url: String?,//积分规则
     val points_list: List<UserPointsAndExItemDetailBean>?//积分
)
