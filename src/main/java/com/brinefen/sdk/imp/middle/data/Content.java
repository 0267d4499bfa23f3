package com.brinefen.sdk.imp.middle.data;

/**
 * A customer-service conversation: the server's content id and its flag, as stored in content1.
 */
public class Content {
    private long id;
    private int flag;

    public Content(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
