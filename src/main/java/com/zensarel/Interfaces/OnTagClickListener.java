/*
 * Callback receiving the name of the tag that was clicked, as text.
 */
package com.zensarel.Interfaces;

public interface OnTagClickListener {
    void OnTagClick(String tagName);
}
