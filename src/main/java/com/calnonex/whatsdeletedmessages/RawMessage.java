package com.calnonex.whatsdeletedmessages;

/**
 * Plain holder for one message. The no-argument constructor leaves every String field null and
 * rowId at 0 until the setters fill them.
 */
public class RawMessage {

    /*
     *	Holds the data of a single message:
     *	its sender, row id, body and time.
     */

    private String sender, body,time;
    private int rowId;



    public RawMessage(String sender, int rowId, String body, String time) {
        this.sender = sender;
        this.rowId = rowId;
        this.body = body;
        this.time = time;
    }



    public RawMessage()
    {
        //      Dummy constructor

    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSender() {
        return sender;
    }

    public String getBody() {
        return body;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }






}
