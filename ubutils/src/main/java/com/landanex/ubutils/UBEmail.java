package com.landanex.ubutils;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * purpose: send message (content text, subject) through smtp protocol to TCP\IP destination.  
 *
 */
public class UBEmail {
    private static final String TRANSPORT_PROTOCOL =  "smtp";
	private static final String SYSTEM_PROPERTY_MAIL_TRANSPORT_AUTHENTICATION = "mail.smtp.auth";	
	private static final String MAIL_TRANSPORT_FORCE_AUTHENTICATION = "true";
	/**
	 * This instance's own session, together with the settings it was created with.
	 */
	private final Session cSession;
    private final Properties cProperties;
    private String gMessageTextAppend;
	private InternetAddress gFromAddress;
    private InternetAddress[] gToAddress;
    private InternetAddress[] gCCAddress;

	private final String cHost;
	private final String cUser;
	private final int cPort;
	private final String cPassword;
    
	/**
	 * set the initial properties(Host, Port, ect)
	 * @param pHost
	 * @param pPort
	 * @param pUser
	 * @param pPassword
	 */
	public UBEmail(String pHost, int pPort, String pUser, String pPassword) {
		cHost = pHost;
		cPort = pPort;
		// An empty user or password is treated as missing. Both are then passed to connect as
		// null.
		if(pUser != null && pUser.length() == 0)
            cUser = null;
		else
            cUser = pUser;
		if(pPassword != null && pPassword.length() == 0)
			cPassword = null;
		else
			cPassword = pPassword;
        
		// The system properties are only the defaults of this instance's own settings, so the auth
		// flag set below stays with this instance.
		cProperties = new Properties(System.getProperties());
        
        // SMTP authentication is requested only when both user and password are present.
        if(cUser != null && cPassword != null)
            cProperties.setProperty(SYSTEM_PROPERTY_MAIL_TRANSPORT_AUTHENTICATION,MAIL_TRANSPORT_FORCE_AUTHENTICATION);

        // Each instance gets a session of its own, so another instance's settings do not change it.
        cSession = Session.getInstance(cProperties);
    }
 
	/**
	 * set FromAddress
	 * @param pFromAddress
	 * @throws AddressException
	 */
	public void setFromAddress(String pFromAddress)	throws AddressException	{
       gFromAddress = new InternetAddress(pFromAddress);
    }
	/**
	 * set toAddress
	 * @param pToAddress
	 * @throws AddressException
	 */
	public void setToAddress(String pToAddress)	throws AddressException	{
        // Accepts a comma-separated list, e.g. "a@x, b@y", giving two addresses.
        gToAddress = InternetAddress.parse(pToAddress);
    }

	/**
	 * set CC Address
	 * @param pCCAddress
	 * @throws AddressException
	 */
	public void setCCAddress(String pCCAddress)	throws AddressException	{
        gCCAddress = InternetAddress.parse(pCCAddress);
    }
	
	/** 
	 * set the MessageTextAppend
	 * @param pText
	 */
	public void appendMessageText(String pText) {
		// Replaces any earlier text rather than adding to it. The text is attached to the end of
		// the body in send.
		gMessageTextAppend = pText;
	}
	
	/**
	 * it uses at first the MimeMessage and set: From:, to address, CC Address, Date, SaveChanges
	 * then it get the smtp protocol and try to connect to server. and then send the message.
	 * @param pSubject
	 * @param pText
	 * @throws MessagingException
	 */
	public void send(String pSubject, String pText) throws MessagingException {
		if(gMessageTextAppend != null)
			pText = new StringBuffer().append(pText).append(gMessageTextAppend).toString();
		
        MimeMessage message = new MimeMessage(cSession);
        message.setFrom(gFromAddress);
        message.setRecipients(Message.RecipientType.TO,gToAddress);
        // A null CC list removes the CC header, so setCCAddress is optional.
        message.setRecipients(Message.RecipientType.CC,gCCAddress);
        message.setSubject(pSubject);
        message.setText(pText);
        message.setSentDate(new Date());
        message.saveChanges();

        Transport transport = cSession.getTransport(TRANSPORT_PROTOCOL);
        try {
            transport.connect(cHost,cPort,cUser,cPassword);

            // Sends to TO and CC together, as collected by getAllRecipients.
            transport.sendMessage(message,message.getAllRecipients());
        } finally {
            // The transport is closed even when connect or sendMessage throws.
            transport.close();
        }
    }
}
