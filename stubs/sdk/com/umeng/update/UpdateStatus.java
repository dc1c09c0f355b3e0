// Stand-in for the Umeng update SDK: update status codes (only the one the stand-in reports).
package com.umeng.update;

public class UpdateStatus {
    public static final int No = 1;
}
