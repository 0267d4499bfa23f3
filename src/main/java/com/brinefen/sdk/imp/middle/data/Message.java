/*
 * Value object for one customer-service message, built either fresh for sending or receiving, or
 * from a stored row. The fresh constructor draws a local id and leaves uuid, contentId, data,
 * path, flag, msgId, uploaded and imgUrl at their defaults for setters or the database to fill;
 * toRow turns the object into insert parameters.
 */
package com.brinefen.sdk.imp.middle.data;

import com.brinefen.sdk.imp.middle.common.SQLFunction;

/**
 * One customer-service message: the columns of message1, plus chat1's imgUrl.
 */
public class Message {
    private long id;
    private String uuid;
    private long contentId;
    private String content;
    private byte[] data;
    private String path;
    private int type;
    private int msgType;
    private long senderId;
    private long receiverId;
    private long createTime;
    private int flag;
    /**
     * The server's id for the message; ChatView compares it with SQLFunction.MAX_MSG_ID to move
     * its polling cursor.
     */
    private long msgId;
    /**
     * ChatView writes 1 into this column once the server accepts a sent message; new objects start
     * at 0.
     */
    private int uploaded;
    private String imgUrl;

    /**
     * A new message takes the next local id from SQLFunction.getMessageId().
     */
    public Message(String content, int type, int msgType, long senderId, long receiverId, long createTime) {
        // getMessageId is called once per construction, even for a message that is later not
        // stored.
        this.id = SQLFunction.getMessageId();
        this.content = content;
        this.type = type;
        this.msgType = msgType;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.createTime = createTime;
    }

    /**
     * A stored row, read back as it is.
     */
    public Message(long id, String uuid, long contentId, String content, byte[] data, String path, int type, int msgType,
                   long senderId, long receiverId, long createTime, int flag, long msgId, int uploaded, String imgUrl) {
        this.id = id;
        this.uuid = uuid;
        this.contentId = contentId;
        this.content = content;
        this.data = data;
        this.path = path;
        this.type = type;
        this.msgType = msgType;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.createTime = createTime;
        this.flag = flag;
        this.msgId = msgId;
        this.uploaded = uploaded;
        this.imgUrl = imgUrl;
    }

    public long getId() {
        return id;
    }

    public long getContentId() {
        return contentId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    public int getMsgType() {
        return msgType;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public int getFlag() {
        return flag;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getUploaded() {
        return uploaded;
    }

    public void setUploaded(int uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * The 14 values SQLFunction.insert writes to message1, in its column order, starting with id.
     */
    public Object[] toRow(String uuid) {
        // The uuid argument, not the field, fills the second slot, and imgUrl is left out because
        // message1 has no such column.
        return new Object[]{id, uuid, contentId, content, data, path, type, msgType, senderId, receiverId,
                createTime, flag, msgId, uploaded};
    }
}
