/*
 * Fetches server files into the app folder on external storage, and decides whether a book pack
 * needs a download. The single-file methods return the local path or null. The pack methods
 * download a zip, unzip it in place and record its version, and report a code or a boolean. Every
 * method first checks through isInsideDir that the target resolves inside the app folder. Progress
 * bars double as cancel signals through their tag, though the meaning of the tag differs between
 * methods. Network calls allow 15 seconds to connect and 15 to read.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.os.Environment;
import android.widget.ProgressBar;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentUserRecord;
import com.talneza.molishuwu.weidgets.RoundProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtil {

    /**
     * 通过ProgressBar显示下载进度
     */
    public String DownloadFileWithProgressBar(Context context,String resourceName,String downloadUrl,ProgressBar progressBar) {
        // Downloads downloadUrl to resourceName under the app folder, replacing any old file;
        // returns the absolute path, or null on a null name, an escaping path, an undeletable old
        // file, cancellation or any exception.
        String filePath = null;
        if(resourceName != null) {
            try {
                String path = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
                filePath = path + resourceName;//绝对路径
                // Rejects names such as "../x" that would resolve outside the app folder.
                if (!isInsideDir(path, filePath)) {
                    return null;
                }
                // Creates the parent folders, taken from everything before the last slash.
                File packDir = new File(filePath.substring(0, filePath.lastIndexOf("/")));
                if (!packDir.exists()) {
                    packDir.mkdirs();
                }
                File file = new File(filePath);
                if (file.exists()) {
                    if (!file.delete()) {//无法删除
                        return null;
                    }
                }
                file.createNewFile();
                URL url = new URL(downloadUrl);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.connect();
                // The bar's maximum is the content length in bytes reported by the server.
                progressBar.setMax(conn.getContentLength());
                InputStream is = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(file);
                byte buf[] = new byte[1024];
                int numread = 0;
                while ((numread = is.read(buf)) > 0) {
                    fos.write(buf, 0, numread);
                    // Here the tag means keep going: true advances the bar by the bytes just
                    // written, and false closes the streams, deletes the partial file and returns
                    // null.
                    if((Boolean)progressBar.getTag()) {
                        progressBar.setProgress(progressBar.getProgress()+numread);
                    } else {
                        fos.close();
                        is.close();
                        file.delete();
                        return null;
                    }
                }
                fos.close();
                is.close();
            } catch (Exception e) {
                filePath = null;
                e.printStackTrace();
            }
        }
        return filePath;
    }



    /**
     * 带有缓存的单个下载--可用于下载音频</br>
     * 注意--只需要下载一个资源的时候使用(不是下载bookpack)
     */
    public String DownloadFileWithCache(Context context,String resourceName) {
        // Fetches appIpUpload + resourceName only when the file is absent; an existing file's path
        // is returned with no network access.
        String filePath = null;
        if(resourceName != null) {//存在
            try {
                String path = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
                filePath = path + resourceName;//绝对路径
                if (!isInsideDir(path, filePath)) {
                    return null;
                }
                File file = new File(filePath);
                if (!file.exists()) {//不存在，则直接下载
                    File packDir = new File(path + resourceName.substring(0, resourceName.lastIndexOf("/")));
                    if (!packDir.exists()) {
                        packDir.mkdirs();//进行创建
                    }
                    URL url = new URL(context.getString(R.string.appIpUpload) + resourceName);
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    byte buf[] = new byte[1024];
                    int numread = 0;
                    while ((numread = is.read(buf)) > 0) {
                        fos.write(buf, 0, numread);
                    }
                    fos.close();
                    is.close();
                }
            } catch (Exception e) {
                if (filePath != null) {//删除下载了一半的文件，下次重新下载
                    new File(filePath).delete();
                }
                filePath = null;
                e.printStackTrace();
            }
        }
        return filePath;
    }


    /**
     * 校验是否需要下载的</br>
     * 0.已经下载了，直接打开</br>
     * 1.书籍包路径为空，无需下载</br>
     * 2.本地不存在，直接下载</br>
     * 3.本地存在,但是不是最新的，需要提示更新
     */
    public int checkBookPack(Context context,Book book) {
        // Starts at 2 (download); a pack path outside the app folder also returns 2 here.
        int state = 2;//下载
        String bookPackPath = book.getPack();
        if(bookPackPath == null) {//无法下载书籍包，则书籍包路径为null
            state = 1;//无需进行下载
        } else {//存在bookPack
            String path = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
            if (!isInsideDir(path, path + bookPackPath)) {
                return state;
            }
            String bookDir = path + bookPackPath.substring(0, bookPackPath.lastIndexOf("/")+1);
            File bookDirFile = new File(bookDir);
            if (!bookDirFile.exists()) {//如果不存在文件夹
                // A newly created folder cannot hold the pack yet, so the result stays 2.
                bookDirFile.mkdirs();//进行创建
            } else {//存在，则进行版本对比
                BookUtil bookUtil = new BookUtil(context);
                String absolutePath = path + bookPackPath;//绝对路径
                File bookPackFile = new File(absolutePath);
                if (bookPackFile.exists()) {//存在文件
                    // If the version file holds 4, history is 5, so book version 5 gives 0 and 6
                    // gives 3; a missing pack or an unreadable version file keeps 2.
                    int history = bookUtil.getHistoryVersion(book);//本地的版本
                    if(history != -1) {//存在信息,进行更新
                        if (history == book.getVersion()) {
                            state = 0;//已经下载了，无需再次进行下载
                        } else {
                            state = 3;//表示存在,进行更新
                        }
                    }
                }
            }
        }
        return state;
    }

    /**
     * 校验Book信息成功时下载BookPack,并更新信息
     * 返回下载状态：0成功，1无需下载，2已取消，3解压失败，-1下载失败
     */
    public int downAndUnZipPackBookWithCacheAndCancel(final Context context,final Book book,final RoundProgressBar progressBar) {
        try {
            // Clears the cancel flag; while the loop runs, another thread sets the tag to true to
            // cancel.
            progressBar.setTag(false);

            final String bookPack = book.getPack();//书籍包路径
            if (bookPack == null) {//无法进行下载
                return 1;
            }
            String path = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
            if (!isInsideDir(path, path + bookPack)) {
                return -1;//下载失败
            }
            String bookDir = path + bookPack.substring(0, bookPack.lastIndexOf("/") + 1);//存在子目录
            File bookDirFile = new File(bookDir);
            if (!bookDirFile.exists()) {//如果不存在文件夹
                bookDirFile.mkdirs();//进行创建
            }


            BookUtil bookUtil = new BookUtil(context);


            //压缩包已存在且版本相同则直接使用，否则重新下载
            final String absolutePath = path + bookPack;//绝对路径
            File bookPackFile = new File(absolutePath);
            if (bookPackFile.exists()) {//存在文件了
                // Returns 0 without any network access when the pack exists and its recorded
                // version matches, the same test checkBookPack uses for 0.
                int history = bookUtil.getHistoryVersion(book);
                if (history == book.getVersion()) {
                    return 0;//之前存在没有更新，直接使用
                }
            } else {//不存在，进行rebuild
                bookPackFile.createNewFile();
            }
        /* 开始下载使用带进度条的即可 */
            final String bookPackUrl = context.getString(R.string.appIpUpload) + bookPack;
            URL url = new URL(bookPackUrl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.connect();
            progressBar.setMax(conn.getContentLength());
            final InputStream is = conn.getInputStream();
            final FileOutputStream fos = new FileOutputStream(bookPackFile);
            // A 5 KB buffer; the running byte total is kept in a long and passed to the bar after
            // each chunk.
            byte buf[] = new byte[5 * 1024];
            int numread = 0;
            long progress = 0;//已经下载的进度
            while (true) {
                numread = is.read(buf);
                //判断是否需要取消
                if((Boolean)progressBar.getTag()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                fos.close();
                                is.close();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    return 2;//取消提示
                }
                if (numread <= 0) {
                    break;
                }
                fos.write(buf, 0, numread);
                progress+=numread;
                progressBar.setProgress(progress);
            }
            fos.close();
            is.close();

            //解压到位置
            DecompressZip decomp = new DecompressZip();
            boolean result = decomp.unZipFileToSelf(absolutePath);
            if (result) {//解压成功了--更新版本号
                // After a successful unzip, the Book's version is replaced by getHistoryVersion's
                // result, which is the stored version plus one or -1.
                book.setVersion(bookUtil.getHistoryVersion(book));
            } else {
                return 3;//下载了，解压失败
            }
            return 0;//下载成功
        } catch (Exception e) {
            e.printStackTrace();
            return -1;//下载失败
        }
    }


    /**
     * 下载并解压User每步骤的用户信息
     * X.jpg,X.mp3
     */
    public boolean downAndUnZipPackUserRecordWithCache(Context context,BookContentUserRecord userRecord,RoundProgressBar progressBar) {
        // Same download-and-unzip flow as the book pack, but with no cancel check and a boolean
        // result; the version is kept in SharedPreferences instead of a text file.
        try {
            String bookPack = userRecord.getPackPath();//压缩包路径
            if (bookPack == null) {//无法进行下载
                return false;
            }
            String path = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
            if (!isInsideDir(path, path + bookPack)) {
                return false;
            }
            String bookDir = path + bookPack.substring(0, bookPack.lastIndexOf("/") + 1);//存在子目录
            File bookDirFile = new File(bookDir);
            if (!bookDirFile.exists()) {//如果不存在文件夹
                bookDirFile.mkdirs();//进行创建
            }


            BookUtil bookUtil = new BookUtil(context);


            //压缩包已存在且版本相同则直接使用，否则重新下载
            String absolutePath = path + bookPack;//绝对路径
            File bookPackFile = new File(absolutePath);
            if (bookPackFile.exists()) {//存在文件了
                int history = bookUtil.getHistoryVersion(userRecord);
                // Returns true with no download when the zip exists and its saved version matches
                // the record's version.
                if (history == userRecord.getVersion()) {
                    return true;//之前存在没有更新，直接使用
                }
            } else {//不存在，进行rebuild
                bookPackFile.createNewFile();
            }
        /* 开始下载使用带进度条的即可 */
            String bookPackUrl = context.getString(R.string.appIpUpload) + bookPack;
            URL url = new URL(bookPackUrl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.connect();
            progressBar.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            FileOutputStream fos = new FileOutputStream(bookPackFile);
            byte buf[] = new byte[5 * 1024];
            int numread = 0;
            long progress = 0;//已经下载的进度
            while ((numread = is.read(buf)) > 0) {
                fos.write(buf, 0, numread);
                progress += numread;
                progressBar.setProgress(progress);
            }
            fos.close();
            is.close();

            //解压到位置
            DecompressZip decomp = new DecompressZip();
            boolean result = decomp.unZipFileToSelf(absolutePath);
            if (!result) {
                return false;
            }
            //去掉子目录中文件名"!"之前的前缀
            File bookRoot = new File(bookDir);
            File[] bookPacks = bookRoot.listFiles();
            for (File file : bookPacks) {
                if (file.isDirectory()) {
                    File[] pages = file.listFiles();
                    for (File bookContent : pages) {
                        if (bookContent.getName().indexOf("!") == -1) {//上次下载时已经改过名
                            continue;
                        }
                        bookContent.renameTo(new File(bookContent.getParentFile() + "/" + bookContent.getName().split("!")[1]));
                    }
                }
            }
            // Saved only after the unzip and the renaming succeed, so a failed attempt keeps the
            // old version and the next call downloads again.
            bookUtil.setHistoryVersion(userRecord);
            return true;//下载成功
        }catch (Exception e) {
            e.printStackTrace();
            return false;//下载失败
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; adding the separator makes
     * "/sd/app2/x" fail against "/sd/app" and also rejects the base itself. Any IOException counts
     * as outside.
     */
    private boolean isInsideDir(String base, String target) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(target).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


}
