// Stand-in for the Easemob chat SDK 2.x (TextMessageBody): the text of an in-memory message.
package com.easemob.chat;

public class TextMessageBody {
    private final String message;

    TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
