/*
 * Pairs a title, which setTitle can replace, with an icon id fixed at construction; the getters
 * return both unchanged.
 */
package com.renraria.android3.views;

public class DrawerItem {

    private String title;
    private final int iconId;

    public DrawerItem(String title, int iconId) {
        this.title = title;
        this.iconId = iconId;
    }


    public void setTitle(String title) {this.title = title;}
    public String getTitle() {return this.title;}
    public int getIconId() {
        return this.iconId;
    }
}
