/*
 * Holds the fields of a message for the OA system as a mutable bean with no validation. Every
 * field stays null, or 0 for messageType, until its setter is called. PostPendTask in
 * OaPendComponent reads thirdpartyMessageId as the call record's paramId and noneBindingReceiver
 * as its receiver. It then serializes the whole object to JSON with fastjson, which reads the
 * getters, so the getter names here decide the JSON property names.
 */
package com.jalmevik.user.apps.integrates.oa;

import java.util.Date;

public class OaMessage {
	
	/**
	 * Becomes paramId in PostPendTask's call record when the content passed to it is an OaMessage.
	 */
	private String thirdpartyMessageId;
	private String thirdpartyRegisterCode;
	private String messageContent;
	private String thirdpartySenderId;
	private String thirdpartyReceiverId;
	private String thirdpartySenderName;
	private String thirdpartyReceiverName;
	private Date creationDate;
	/**
	 * Being a primitive int, it is 0 when never set, whereas the String and Date fields stay null.
	 */
	private int messageType;
	private String downloadUrl;
	private String messageURL;
	private String messageH5URL;
	private String appParam;
	private String noneBindingSender;
	/**
	 * Copied into the receiver entry of PostPendTask's call record for OaMessage content.
	 */
	private String noneBindingReceiver;
	
	public String getNoneBindingSender() {
		return noneBindingSender;
	}
	public void setNoneBindingSender(String noneBindingSender) {
		this.noneBindingSender = noneBindingSender;
	}
	public String getNoneBindingReceiver() {
		return noneBindingReceiver;
	}
	public void setNoneBindingReceiver(String noneBindingReceiver) {
		this.noneBindingReceiver = noneBindingReceiver;
	}
	public String getThirdpartySenderName() {
		return thirdpartySenderName;
	}
	public void setThirdpartySenderName(String thirdpartySenderName) {
		this.thirdpartySenderName = thirdpartySenderName;
	}
	public String getThirdpartyReceiverName() {
		return thirdpartyReceiverName;
	}
	public void setThirdpartyReceiverName(String thirdpartyReceiverName) {
		this.thirdpartyReceiverName = thirdpartyReceiverName;
	}
	public String getThirdpartyMessageId() {
		return thirdpartyMessageId;
	}
	public void setThirdpartyMessageId(String thirdpartyMessageId) {
		this.thirdpartyMessageId = thirdpartyMessageId;
	}
	public String getThirdpartyRegisterCode() {
		return thirdpartyRegisterCode;
	}
	public void setThirdpartyRegisterCode(String thirdpartyRegisterCode) {
		this.thirdpartyRegisterCode = thirdpartyRegisterCode;
	}
	public String getMessageContent() {
		return messageContent;
	}
	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}
	public String getThirdpartySenderId() {
		return thirdpartySenderId;
	}
	public void setThirdpartySenderId(String thirdpartySenderId) {
		this.thirdpartySenderId = thirdpartySenderId;
	}
	public String getThirdpartyReceiverId() {
		return thirdpartyReceiverId;
	}
	public void setThirdpartyReceiverId(String thirdpartyReceiverId) {
		this.thirdpartyReceiverId = thirdpartyReceiverId;
	}
	public Date getCreationDate() {
		return creationDate;
	}
	/**
	 * The setter keeps the caller's Date object itself and the getter hands back that same object,
	 * so later changes to it by the caller show up here.
	 */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	public int getMessageType() {
		return messageType;
	}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public String getMessageURL() {
		return messageURL;
	}
	public void setMessageURL(String messageURL) {
		this.messageURL = messageURL;
	}
	public String getMessageH5URL() {
		return messageH5URL;
	}
	public void setMessageH5URL(String messageH5URL) {
		this.messageH5URL = messageH5URL;
	}
	public String getAppParam() {
		return appParam;
	}
	public void setAppParam(String appParam) {
		this.appParam = appParam;
	}
	
}
