/*
 * Callback invoked with the view id of a clicked footer item.
 */
package com.zensarel.Interfaces;

public interface OnFooterItemClickListener {
    void OnFooterItemClick(int viewId);
}
