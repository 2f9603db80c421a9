/*
 * Turns a bottom-tab menu item id into a label and adds a fixed suffix when the tab was
 * reselected; an unknown id gives an empty label, or just the suffix on reselection.
 */
package com.fennotro.cbt;

public class TabMessage {

    public static String get(int menuItemId, boolean isReselection) {
        String message = "";
        switch (menuItemId) {
            case R.id.tab_playlists:
                message += "Playlist";
                break;
            case R.id.tab_songs:
                message += "Songs";
                break;
            case R.id.tab_subscription:
                message += "Subscription";
                break;
        }

        return isReselection ? message + " WAS RESELECTED! YAY!" : message;
    }
}
