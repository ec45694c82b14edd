// Stand-in for the vendor's message of a push: scene, template, content and channel.
package kd.wtc.wtp.common.model.attconfirm;

import kd.bos.dataentity.entity.ILocaleString;

public class MsgPushModel {
    private long msgScene;
    private long msgTemplate;
    private ILocaleString msgContent;
    private String msgChannel;

    public void setMsgScene(long msgScene) {
        this.msgScene = msgScene;
    }

    public long getMsgTemplate() {
        return msgTemplate;
    }

    public void setMsgTemplate(long msgTemplate) {
        this.msgTemplate = msgTemplate;
    }

    public ILocaleString getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(ILocaleString msgContent) {
        this.msgContent = msgContent;
    }

    public void setMsgChannel(String msgChannel) {
        this.msgChannel = msgChannel;
    }
}
