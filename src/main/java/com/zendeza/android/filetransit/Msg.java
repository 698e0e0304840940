package com.zendeza.android.filetransit;

import java.io.Serializable;

/**
 * One UDP message between two devices, sent Java-serialized: who sends it, to which IP, its type
 * (Tools.CMD_*) and an optional body (a FileInfo for CMD_FILEINFO). The receiver fills in
 * sendUserIp from the packet source.
 */
public class Msg implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sendUser;
	private String sendUserIp;
	private String receiveUserIp;
	private int msgType;
	private Object body;

	public Msg() {
	}

	public Msg(String sendUser, String receiveUserIp, int msgType, Object body) {
		this.sendUser = sendUser;
		this.receiveUserIp = receiveUserIp;
		this.msgType = msgType;
		this.body = body;
	}

	public String getSendUser() {
		return sendUser;
	}

	public void setSendUser(String sendUser) {
		this.sendUser = sendUser;
	}

	public String getSendUserIp() {
		return sendUserIp;
	}

	public void setSendUserIp(String sendUserIp) {
		this.sendUserIp = sendUserIp;
	}

	public String getReceiveUserIp() {
		return receiveUserIp;
	}

	public void setReceiveUserIp(String receiveUserIp) {
		this.receiveUserIp = receiveUserIp;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}
}
