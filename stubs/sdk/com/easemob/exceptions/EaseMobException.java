// Stand-in for the Easemob chat SDK 2.x: the checked exception of failed chat-service calls.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    public EaseMobException(String message) {
        super(message);
    }
}
