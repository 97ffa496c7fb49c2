/*
 * Mutable data holder for one message shown in a chat: the chat it belongs to, a numeric message
 * id, the sender, the body and a timestamp, with a getter and a setter for each field.
 */
package com.calnonex.whatsdeletedmessages;

public class ChatMessage
    {

     /* This class defines an object to encapsulate the data for a message
        that is to be shown in the chats of app
     */
        private String messageBody, senderName, timestamp, chatName;
        private int messageId;

      /**
       * The arguments come in the order chatName, msgId, senderName, messageBody, timestamp. The
       * timestamp stays a String, so nothing is parsed or checked here.
       */
      public ChatMessage(String chatName, int msgId, String senderName, String messageBody, String timestamp)
       {
            this.chatName = chatName;
            this.messageId = msgId;
            this.senderName = senderName;
            this.messageBody = messageBody;
            this.timestamp = timestamp;

       }

        /**
         * Leaves every String field null and messageId at 0 until the setters fill them.
         */
        public ChatMessage() {
           // dummy constructor
        }

        public String getChatName() {
            return chatName;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public void setChatName(String chatName) {
            this.chatName = chatName;
        }

        public int getMessageId() {
            return messageId;
        }

        public void setMessageId(int messageId) {
            this.messageId = messageId;
        }

        public String getSenderName() {
            return senderName;
        }

        public void setSenderName(String senderName) {
            this.senderName = senderName;
        }

        public String getMessageBody() {
            return messageBody;
        }

        public void setMessageBody(String messageBody) {
            this.messageBody = messageBody;
        }
    }
