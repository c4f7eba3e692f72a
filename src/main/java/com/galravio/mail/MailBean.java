/*
 * Holds the settings for one mail: SMTP host and port, whether to authenticate, the account,
 * sender, receiver, subject and body. getProperties turns host, port and the auth flag into the
 * mail.smtp keys a JavaMail session reads. The other fields are read through getters.
 */
package com.galravio.mail;

import java.util.Properties;

/**
 * 功能描述：邮件实体，保存 SMTP 服务器、账号、收发地址、主题和内容
 */
public class MailBean {

	/** SMTP服务器地址 **/
	private String mailServerHost;
	/** SMTP服务器端口 **/
	private String mailServerPort = "25";
	/** 是否需要身份验证 **/
	private boolean validate = false;
	private String userName;
	private String userPwd;
	private String fromAddress;
	private String toAddress;
	/** 邮件主题 **/
	private String mailTheme;
	/** 邮件内容 **/
	private String mailContent;

	/**
	 * 功能描述：会话属性，每次调用都新建
	 */
	public Properties getProperties() {
		// A new Properties on each call, so changing one returned object does not affect the next.
		// Host and port must be non-null, because Properties is a Hashtable and put throws
		// NullPointerException on a null value.
		Properties p = new Properties();
		p.put("mail.smtp.host", mailServerHost);
		p.put("mail.smtp.port", mailServerPort);
		// Stored as text because Properties.getProperty ignores values that are not strings.
		p.put("mail.smtp.auth", validate ? "true" : "false");
		return p;
	}

	public void setMailServerHost(String mailServerHost) {
		this.mailServerHost = mailServerHost;
	}

	public void setMailServerPort(String mailServerPort) {
		this.mailServerPort = mailServerPort;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getMailTheme() {
		return mailTheme;
	}

	public void setMailTheme(String mailTheme) {
		this.mailTheme = mailTheme;
	}

	public String getMailContent() {
		return mailContent;
	}

	public void setMailContent(String mailContent) {
		this.mailContent = mailContent;
	}
}
