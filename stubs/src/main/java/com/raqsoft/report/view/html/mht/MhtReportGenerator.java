// Stand-in for the report engine: .mht export through javax.mail.
package com.raqsoft.report.view.html.mht;

import com.quatafen.common.RQException;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MhtReportGenerator {
	/** A multipart/related message holding the HTML. */
	public MimeMessage getMimeMessage(String location, String html, String charset) {
		try {
			MimeBodyPart part = new MimeBodyPart();
			part.setText(html, charset, "html");
			part.setHeader("Content-Location", location);
			MimeMultipart multipart = new MimeMultipart("related");
			multipart.addBodyPart(part);
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
			message.setContent(multipart);
			message.saveChanges();
			return message;
		} catch (MessagingException e) {
			throw new RQException("making the MHT message failed: " + e.getMessage(), e);
		}
	}
}
