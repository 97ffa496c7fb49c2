package com.calnonex.whatsdeletedmessages;

/**
 * Plain holder for one message. The no-argument constructor leaves every String field null and
 * isGroup at 0 until the setters fill them.
 */
public class RawMessage {

    /*
     *	Holds the data of a single message:
     *	its sender, group flag, time and body.
     */

    private String sender, time,body;
    private int isGroup;



    public RawMessage(String sender, int isGroup, String time, String body) {
        this.sender = sender;
        this.isGroup = isGroup;
        this.time = time;
        this.body = body;
    }



    public RawMessage()
    {
        //      Dummy constructor

    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSender() {
        return sender;
    }

    public String getTime() {
        return time;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(int isGroup) {
        this.isGroup = isGroup;
    }






}
