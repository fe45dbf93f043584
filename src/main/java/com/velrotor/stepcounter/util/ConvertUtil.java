/*
 * Turns a Base64 image string into a Bitmap.
 */
package com.velrotor.stepcounter.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ConvertUtil {

    //Base64图片字符串转Bitmap，可带"data:image/...;base64,"前缀
    public static Bitmap convertToBitmap(String base64) {
        // With no comma, indexOf gives -1 and substring(0) keeps the whole string.
        byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
