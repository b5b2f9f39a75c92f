/*
 * Plain data holder with public mutable fields; only the name has a getter.
 */
package com.syretec.dnapp.view.tab;

/**
 * A course channel: its id, name and whether it is one of the user's channels (selected 1) or
 * one of the others (0).
 */
public class ChannelItem {
    public int id;
    public String name;
    /**
     * ChannelManage reads back only rows with selected 1 as the user's channels.
     */
    public int selected;

    public ChannelItem(int id, String name, int selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }
}
