// Stand-in for SmartRefreshLayout 1.x's header interface (com.scwang.smartrefresh.layout.api), which
// no registry serves: the served 2.x kernel's RefreshHeader, whose one member that 1.x lacks,
// autoOpen, answers false, so the layout opens the header itself on autoRefresh.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader extends com.scwang.smart.refresh.layout.api.RefreshHeader {
    @Override
    default boolean autoOpen(int duration, float dragRate, boolean animationOnly) {
        return false;
    }
}
