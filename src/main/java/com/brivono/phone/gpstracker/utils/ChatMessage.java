/*
 * Plain holder for one chat entry: its left flag, text, time string and numeric id, all set once
 * by the constructor.
 */
package com.brivono.phone.gpstracker.utils;

public class ChatMessage {
    public boolean left;
    public String message;
    public String timeOfChat ;
    public long messageID;


    public ChatMessage(boolean left, String message, String timeOfChat, long messageID) {
        super();
        this.left = left;
        this.message = message;
        this.timeOfChat = timeOfChat;
        this.messageID = messageID;

    }
}
