/*
 * Carries one chat message for a list that shows more than one kind of row: its content, the
 * sender's phone, the send time, a format code and a flag for whether it was sent by the local
 * user, each with plain accessors.
 */
package wcs.gamestore.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class MessageBean implements MultiItemEntity {
    private String word; //消息内容
    private String senderPhone; //消息发送方手机号
    private String sendTime; //消息发送时间
    private int wordType; //消息是文本还是图片格式的
    private int oneself; //消息是否由自己发出

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getSenderPhone() {
        return senderPhone;
    }

    public void setSenderPhone(String senderPhone) {
        this.senderPhone = senderPhone;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public int getWordType() {
        return wordType;
    }

    public void setWordType(int wordType) {
        this.wordType = wordType;
    }

    /**
     * The adapter library reads this value to choose a row layout, so the text-or-image code in
     * wordType is also the view type and must match the types the adapter registers.
     */
    @Override
    public int getItemType() {
        return wordType;
    }

    public int getOneself() {
        return oneself;
    }

    public void setOneself(int oneself) {
        this.oneself = oneself;
    }

    @Override
    public String toString() {
        return "MessageBean{" +
                "word='" + word + '\'' +
                ", senderPhone='" + senderPhone + '\'' +
                ", sendTime='" + sendTime + '\'' +
                ", wordType=" + wordType +
                ", oneself=" + oneself +
                '}';
    }
}
