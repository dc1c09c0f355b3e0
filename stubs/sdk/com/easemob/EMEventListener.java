// Stand-in for the Easemob chat SDK 2.x: listener for the in-memory chat manager's events.
package com.easemob;

public interface EMEventListener {
    void onEvent(EMNotifierEvent event);
}
