/*
 * Sends a single plain-text or HTML message over SMTP through JavaMail, using the host,
 * credentials, addresses, subject and body taken from a MailBean. Constructing it first installs
 * StrictMode policies on the calling thread and the VM. Each send method then forces STARTTLS into
 * the bean's properties and opens the default session, with an authenticator only when the bean
 * asks for validation. It builds a MimeMessage and hands it to Transport.send. Both methods return
 * true only once Transport.send returns, and false on any MessagingException, so callers learn
 * nothing about the cause.
 */
package com.galravio.mail;

import android.os.Build;
import android.os.StrictMode;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 功能描述：发送邮件模块
 * 
 * @ClassName MailSender
 * 
 */
public class MailSender {

	public MailSender() {
		// StrictMode exists only from API 9, the release after FROYO, so older devices skip both
		// policies.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) 
		{
			/* Strict模式是一个开发者工具， 被用来检测应用线程上处理了的任何无意的事件，例如磁盘或网络访问。 */
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork() 
					.build());
			// The VM policy kills the process when a leaked SQLite object is detected, so creating
			// a MailSender affects the whole process, not just this send.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
					// 检测到泄漏的 SQLite 对象 关闭游标的提示
					.penaltyDeath().build());
		}

	}

	/**
	 *
	 * 功能描述：发送文本邮件
	 *
	 * @param mailBean
	 * @return
	 */
	public boolean sendTextMail(MailBean mailBean) {
		boolean isOK = false;

		Properties pro = mailBean.getProperties();
		// STARTTLS is requested for every send, whatever the bean configured.
		pro.setProperty("mail.smtp.starttls.enable", "true");

		VerifyAccount vac = null;

		// Without validation, vac stays null and the session is created with no authenticator.
		if (mailBean.isValidate()) {
			//身份验证
			vac = new VerifyAccount(mailBean.getUserName(),
					mailBean.getUserPwd());
		}

		//生成发送邮件的会话
		Session sendMailSession = Session.getDefaultInstance(pro, vac);

		try {
			//根据会话创建邮件消息
			Message mailMessage = new MimeMessage(sendMailSession);
			Address from = new InternetAddress(mailBean.getFromAddress());

			mailMessage.setFrom(from);
			Address to = new InternetAddress(mailBean.getToAddress());

			mailMessage.setRecipient(Message.RecipientType.TO, to);

			mailMessage.setSubject(mailBean.getMailTheme());//设置信件主题

			mailMessage.setSentDate(new Date());//设置发信时间
			//邮件内容
			mailMessage.setText(mailBean.getMailContent());
			System.out.print(mailBean.getMailContent());
			// Transport.send connects, sends and closes in one blocking call. Failures in address
			// parsing, message building or delivery all land in the empty catch below and leave
			// isOK false.
			Transport.send(mailMessage);
			isOK = true;
		} catch (MessagingException ex) {
		}
		return isOK;
	}

	/**
	 * 功能描述：发送HTML邮件
	 * 
	 *
	 * @param mailBean
	 * @return
	 */
	public boolean sendHtmlMail(MailBean mailBean) {
		boolean isOK = false;
		Properties pro = mailBean.getProperties();
		pro.setProperty("mail.smtp.starttls.enable", "true");
		VerifyAccount vac = null;
		if (mailBean.isValidate()) {
			vac = new VerifyAccount(mailBean.getUserName(), mailBean.getUserPwd());
		}

		Session sendMailSession = Session.getDefaultInstance(pro, vac);

		try {
			Message mailMessage = new MimeMessage(sendMailSession);
			Address from = new InternetAddress(mailBean.getFromAddress());
			mailMessage.setFrom(from);
			Address to = new InternetAddress(mailBean.getToAddress());
			mailMessage.setRecipient(Message.RecipientType.TO, to);
			mailMessage.setSubject(mailBean.getMailTheme());
			mailMessage.setSentDate(new Date());
			Multipart mainPart = new MimeMultipart(); //可以容纳多个BodyPart的容器，可以做添加图片或者附件等操作
			BodyPart html = new MimeBodyPart(); //存放邮件内容
			// Declaring charset=utf-8 in the content type is what lets non-ASCII body text arrive
			// intact. The single-part multipart leaves room to add image or attachment parts to
			// mainPart.
			html.setContent(mailBean.getMailContent(), "text/html; charset=utf-8"); //设置邮件内容
			mainPart.addBodyPart(html);
			mailMessage.setContent(mainPart);
			Transport.send(mailMessage);
			isOK = true;
		} catch (MessagingException ex) {
		}

		return isOK;
	}

}
