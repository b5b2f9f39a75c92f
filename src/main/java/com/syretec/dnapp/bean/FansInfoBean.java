/*
 * Holds a flag and one list of users, each with an id, name and avatar, for either direction.
 */
package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of getMyFacusOrFans: the users one follows ("facus") or one's fans ("fans").
 */
public class FansInfoBean {
    public String flag;
    public ArrayList<Item> list;

    public static class Item {
        public String userID;
        public String name;
        public String headPortrait;
    }
}
