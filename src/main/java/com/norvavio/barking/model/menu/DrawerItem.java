/*
 * Holds one drawer entry: a numeric id, a display name, whether it can be checked, and an optional
 * Parse user. Items are checkable unless the three-argument constructor passes false, so items
 * built with the no-argument constructor stay checkable.
 */
package com.norvavio.barking.model.menu;

import com.parse.ParseUser;

public class DrawerItem {
    private int itemId;
    private String itemName;
    private boolean itemCheckable = true;
    private ParseUser userChat;

    public DrawerItem(){}
    public DrawerItem(String name, int id, boolean checkable) {
        itemName = name;
        itemId = id;
        itemCheckable = checkable;
    }

    public boolean isCheckable() { return itemCheckable; }

    public void setItemId(int id) {
        itemId = id;
    }
    public int getItemId() {
        return itemId;
    }

    public void setItemName(String name) {
        itemName = name;
    }
    public String getName() {
        return itemName;
    }
    public ParseUser getUserChat() {
        return userChat;
    }

    public void setUserChat(ParseUser userChat) {
        this.userChat = userChat;
    }
}
