// Stand-in for the Easemob chat SDK 2.x (EMMessage): a text message of the in-memory chat service.
package com.easemob.chat;

public class EMMessage {
    public enum ChatType { Chat, GroupChat }

    String from;
    private final String to;
    private ChatType chatType = ChatType.Chat;
    private final TextMessageBody body;
    long msgTime;
    boolean unread;

    private EMMessage(String to, TextMessageBody body) {
        this.to = to;
        this.body = body;
    }

    /**
     * The SDK's own factory also fills in the sender as the logged-in user and the send time; this
     * stub leaves from null and msgTime 0.
     */
    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(username, new TextMessageBody(content));
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    /** The receiver's user name, or the group id. */
    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public TextMessageBody getBody() {
        return body;
    }

    EMMessage copy(boolean unread) {
        EMMessage copy = new EMMessage(to, body);
        copy.from = from;
        copy.chatType = chatType;
        copy.msgTime = msgTime;
        copy.unread = unread;
        return copy;
    }
}
