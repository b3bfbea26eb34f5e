/*
 * A logging handler that mails each loggable record through UBEmail. The subject is the raw
 * message cut to 50 characters, and the body is the SimpleFormatter output. A MessagingException
 * goes to UBLoggingErrorManager with the formatted text attached.
 */
package com.landanex.ubutils.logging;

import com.landanex.ubutils.UBEmail;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.mail.MessagingException;

public class UBLoggingEmailHandler extends Handler{

	private static final short MESSAGE_SUBJECT_MAX_LENGTH = 50;

	private final UBEmail cUBEmail;

	public UBLoggingEmailHandler(final UBEmail pUBEmail){
		cUBEmail = pUBEmail;
		this.setErrorManager(new UBLoggingErrorManager());
	}

	public void close() { }

	public void flush() { }

	public void publish(LogRecord pLogRecord){
		String vOriginalMessage = String.valueOf(pLogRecord.getMessage());
		String vMessageSubject;
		String vMessage;

		if(!isLoggable(pLogRecord)){
			return;
		}

		// For example, a 120-character message yields a subject of its first 50 characters;
		// shorter messages are used whole.
		if(vOriginalMessage.length() > MESSAGE_SUBJECT_MAX_LENGTH){
			vMessageSubject = vOriginalMessage.substring(0, MESSAGE_SUBJECT_MAX_LENGTH);
		} else{
			vMessageSubject = vOriginalMessage;
		}

		// The body includes the formatted parameters and any thrown exception, unlike the raw
		// subject.
		vMessage = (new SimpleFormatter()).format(pLogRecord);

		try {
			cUBEmail.send(vMessageSubject, vMessage);
		} catch (MessagingException vMessagingException) {
			this.reportError(vMessagingException.toString(), new Exception(vMessage), ErrorManager.GENERIC_FAILURE);
		}
	}

}
