/*
 * Names the kinds of row action an adapter reports to its item action listener.
 */
package com.jalvebex.chushou.ui.adapter;

public enum ItemActionType
{
    DELETE_COMMENT_TYPE,
    CLICK_ITEM_TYPE,
    DETAIL_DN_TYPE
}
