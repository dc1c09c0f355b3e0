// Stand-in for the Easemob demo module (UserDao): the in-memory chat stand-in keeps contacts in DemoHelper, so
// there is no contact database to open.
package com.easemob.chatuidemo.db;

import android.content.Context;

public class UserDao {
    public UserDao(Context context) {
    }
}
