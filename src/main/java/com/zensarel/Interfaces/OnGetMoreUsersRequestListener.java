/*
 * Callback asking for more users, given the page number to load.
 */
package com.zensarel.Interfaces;

public interface OnGetMoreUsersRequestListener {
    void getMoreUsersRequest(int page);
}
