/*
 * Answers the JavaMail session's request for SMTP credentials with the user name and password
 * given to the constructor, the same pair on every call.
 */
package com.galravio.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 功能描述：SMTP 身份验证
 */
public class VerifyAccount extends Authenticator {

	private String userName;
	private String userPwd;

	public VerifyAccount(String userName, String userPwd) {
		this.userName = userName;
		this.userPwd = userPwd;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, userPwd);
	}
}
