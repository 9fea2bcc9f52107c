/*
 * Contract for taking email messages. The addEmail overloads share recipient, subject, body,
 * reply-to and sender, and optionally add a prologue, an epilogue or an exception. getName returns
 * the implementation's name.
 */
package com.selnoto.util;

public interface EmailManager {

    public String getName();
    
    public void addEmail(String to, String subject, String body, String replyTo, String from);
    public void addEmail(String to, String subject, String body, String replyTo, String from, String prologue);
    public void addEmail(String to, String subject, String body, String replyTo, String from, String prologue, String epilogue);

    public void addEmail(String to, String subject, String body, String replyTo, String from, Exception exception);
    public void addEmail(String to, String subject, String body, String replyTo, String from, String prologue, Exception exception);

}
