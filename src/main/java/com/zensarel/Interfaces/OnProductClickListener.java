/*
 * Callback receiving the clicked cheese together with its list position.
 */
package com.zensarel.Interfaces;

import com.zensarel.Models.Cheese;

public interface OnProductClickListener {
    public void OnProductClick(Cheese cheese, int position);
}
