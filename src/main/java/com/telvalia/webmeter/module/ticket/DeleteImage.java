/*
 * Reports its result as a string and never throws on a failed delete; File.delete also removes a
 * path that names an empty directory.
 */
package com.telvalia.webmeter.module.ticket;

import java.io.File;

/**
 * 这个类可以删除指定位置的图片，如果文件不存在则返回notExists，
 * 如果文件存在但是没删除成功则返回fail，如果成功删除返回success
 *
 */

public class DeleteImage {


    public String delete(String path) {
        //创建文件对象
        File file = new File(path);
        if (!file.exists()) {
            return "notExists";
        }
        //删除
        boolean delete = file.delete();
        if (delete) {
            return "success";
        } else {
            return "fail";
        }
    }
}
