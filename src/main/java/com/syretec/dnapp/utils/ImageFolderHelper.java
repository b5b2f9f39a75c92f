package com.syretec.dnapp.utils;

import android.database.Cursor;
import android.provider.MediaStore;

import com.syretec.dnapp.bean.ImageFolderModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's images from MediaStore, newest first. Folder 0 always exists and holds every image
 * (its path is ""); after it comes one folder per directory that holds images.
 */
public class ImageFolderHelper {
    public static ArrayList<ImageFolderModel> getImageFolders() {
        ImageFolderModel all = new ImageFolderModel("");
        Map<String, ImageFolderModel> folders = new LinkedHashMap<>();
        Cursor cursor = AppUtils.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                String dir = new File(path).getParent();
                ImageFolderModel folder = folders.get(dir);
                if (folder == null) {
                    folder = new ImageFolderModel(dir);
                    folders.put(dir, folder);
                }
                folder.getImages().add(path);
                all.getImages().add(path);
            }
            cursor.close();
        }
        ArrayList<ImageFolderModel> result = new ArrayList<>();
        result.add(all);
        result.addAll(folders.values());
        return result;
    }
}
