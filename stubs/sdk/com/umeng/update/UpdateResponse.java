// Stand-in for the Umeng update SDK: the update-check answer (only the field the app reads).
package com.umeng.update;

public class UpdateResponse {
    public String version;
}
