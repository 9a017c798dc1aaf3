package me.fendato.mcview.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;

/**
 * Log4j appender that copies every log event into the web panel's console feed. Each event becomes
 * a "[HH:mm:ss LEVEL] message" line with HTML-escaped text and a trailing <br>. The line goes to
 * the shared console stack and to each account holding mcview.console.log.
 */
public class LogReader extends AbstractAppender {

    public LogReader() {
        // Registered under a fixed name with no filter and no layout; formatting is done by hand
        // in append.
        super("MyLogAppender", null, null);
    }

    @Override
    public void append(LogEvent event) {
        String message = event.getMessage().getFormattedMessage();
        // A new formatter per event, because SimpleDateFormat instances are not thread-safe and
        // events can come from several threads.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        // Ampersands are escaped first so the entities made for < and > are not escaped again; for
        // example "a<b & c" becomes "a&lt;b &amp; c".
        message = "[" + formatter.format(new Date(event.getTimeMillis())) + " " + event.getLevel().toString() + "] " + message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

        // The console stack receives every line, whatever permissions any account holds.
        MessageStack.consoleStack.add(new MessageStack.Message("console.log", message + "<br>"));

        MessageStack.addMessageToAccountsWithPermission("mcview.console.log", new MessageStack.Message("console.log", message + "<br>"));
    }
}
