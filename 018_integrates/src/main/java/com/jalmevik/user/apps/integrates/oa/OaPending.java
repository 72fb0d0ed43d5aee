/*
 * A mutable bean for one OA pending item: every field is a private String, null until set, with a
 * getter and setter pair and no checks or conversions. fastjson reads the values through the
 * getters when the object is serialized.
 */
package com.jalmevik.user.apps.integrates.oa;

/**
 * Plain bean holding one pending item (to-do) for the OA side, serialized with fastjson. The task runner uses its
 * task id and unbound receiver as the record key and recipient. Written from its callers (OaDeleteComponent,
 * OaReadyComponent, OaPendComponent.PostPendTask), in the style of OaMessage.
 */
public class OaPending {

	/**
	 * Read by the task runner as the record key, so set it before the item is queued.
	 */
	private String taskId;
	private String title;
	private String registerCode;
	private String classify;
	private String sendName;
	/**
	 * Held as text; nothing here parses or checks its format.
	 */
	private String creationDate;
	/**
	 * The recipient the task runner sends to; left exactly as the caller set it.
	 */
	private String noneBindingReceiver;
	private String state;
	private String subState;
	private String type;
	private String url;
	private String h5Url;
	/**
	 * Held as plain text like the other fields and serialized along with them.
	 */
	private String token;

	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getRegisterCode() {
		return registerCode;
	}
	public void setRegisterCode(String registerCode) {
		this.registerCode = registerCode;
	}
	public String getClassify() {
		return classify;
	}
	public void setClassify(String classify) {
		this.classify = classify;
	}
	public String getSendName() {
		return sendName;
	}
	public void setSendName(String sendName) {
		this.sendName = sendName;
	}
	public String getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}
	public String getNoneBindingReceiver() {
		return noneBindingReceiver;
	}
	public void setNoneBindingReceiver(String noneBindingReceiver) {
		this.noneBindingReceiver = noneBindingReceiver;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getSubState() {
		return subState;
	}
	public void setSubState(String subState) {
		this.subState = subState;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getH5Url() {
		return h5Url;
	}
	public void setH5Url(String h5Url) {
		this.h5Url = h5Url;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
