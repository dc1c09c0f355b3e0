// Stand-in for the Umeng update SDK: the update dialog's button listener (the stand-in shows no dialog, so it is never called).
package com.umeng.update;

public interface UmengDialogButtonListener {
    void onClick(int status);
}
