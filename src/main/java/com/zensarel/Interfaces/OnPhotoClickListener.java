/*
 * Callback receiving the position of the photo that was clicked.
 */
package com.zensarel.Interfaces;

public interface OnPhotoClickListener {
    void OnPhotoClick(int position);
}
