/*
 * Tracks one file download: numeric ids, file name, source URL and full save path including the
 * file name.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class DownFile implements Serializable {
    public int id = 0;
    public long downId = 0;
    public String fileName = ""; // 文件名
    public String fileUrl = ""; // 下载地址
    public String fileSaveUrl = ""; // 文件保存地址,包括文件名
}
