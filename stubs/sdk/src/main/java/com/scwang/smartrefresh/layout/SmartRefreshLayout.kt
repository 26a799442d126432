// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves: its
// names, handed on to the served 2.x kernel (io.github.scwang90:refresh-layout-kernel), which kept
// the API under com.scwang.smart.refresh.layout.
package com.scwang.smartrefresh.layout

typealias SmartRefreshLayout = com.scwang.smart.refresh.layout.SmartRefreshLayout
