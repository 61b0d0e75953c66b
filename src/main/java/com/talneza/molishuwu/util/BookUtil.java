/*
 * Derives folder and file names from resource paths, and stores record versions and per-book
 * reading positions in two private SharedPreferences files, keyed by record ID and by book ID.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentUserRecord;

import java.io.File;

/**
 * 查询类
 */
public class BookUtil {

    private Context context;

    public BookUtil(Context context) {
        this.context = context;
    }



    /**
     * Cuts at the last dot, so "a/b/c.zip" gives "a/b/c"; a path with no dot throws, because
     * lastIndexOf returns -1.
     */
    public String getDir(String path) {
        return path.substring(0,path.lastIndexOf("."));
    }

    /**
     * Keeps what follows the last slash, so "x/y/z.mp3" gives "z.mp3"; a string with no slash is
     * returned whole.
     */
    public String getResourceName(String url) {
        if(url == null) {
            return null;
        }
        return url.substring(url.lastIndexOf("/")+1);
    }

    /**
     * The same example gives "z"; a dot must follow the last slash or substring throws.
     */
    public String getResourceNameNoFormat(String url) {
        return url.substring(url.lastIndexOf("/")+1,url.lastIndexOf("."));
    }



    /**
     * 获取本地的历史版本号
     */
    public int getHistoryVersion(Book book) {
        // Reads the record at getDir(pack)/<id>.txt and returns its version plus one, so a stored
        // 4 gives 5; a missing or unparsable file leaves -1, which callers treat as no local copy.
        int version = -1;
        try {//历史没有，则抛异常
            String json = new TxtUtil().readSdCardFile(context, getDir(book.getPack()) + File.separator + book.getId() + ".txt");
            Book historyBook = new JsonToModel().analyze(json,Book.class);
            version = historyBook.getVersion() + 1;
        } catch (Exception e) {//本地没有，或是异常，则直接下载新的
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取本地的历史版本号
     */
    public int getHistoryVersion(BookContentUserRecord userRecord) {
        SharedPreferences preferences = context.getSharedPreferences("UserRecordInfo", Context.MODE_PRIVATE);
        // Returns -1 for a record that has never been saved.
        return preferences.getInt(userRecord.getId(), -1);
    }

    /**
     * 更新本地的历史版本号
     */
    public void setHistoryVersion(BookContentUserRecord userRecord) {
        SharedPreferences preferences = context.getSharedPreferences("UserRecordInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(userRecord.getId(), userRecord.getVersion());
        // commit writes synchronously, so the version is stored before the caller continues.
        editor.commit();
    }


    /**
     * 获取本地的历史位置
     */
    public int getLastPosition(String bookID) {
        SharedPreferences preferences = context.getSharedPreferences("BookPositionInfo", Context.MODE_PRIVATE);
        // Defaults to position 0 for a book that has never been opened.
        return preferences.getInt(bookID, 0);
    }

    /**
     * 更新本地的历史位置
     */
    public void setLastPosition(String bookID,int position) {
        SharedPreferences preferences = context.getSharedPreferences("BookPositionInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(bookID, position);
        editor.commit();
    }
}
