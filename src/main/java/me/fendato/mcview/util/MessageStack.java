/*
 * Per-account queues of JSON messages that the web panel collects. Producers call
 * addMessageToAccountsWithPermission, which copies a message into the stack of each account
 * holding the permission and resolves permission-dependent values for that account. Consumers find
 * a stack from a session through WebServer.logins, then drain it fully with getStack or by type
 * with getChannel. Adding and draining share each stack's lock.
 */
package me.fendato.mcview.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.fendato.mcview.web.WebServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MessageStack {

    /**
     * Has no account and is never put into messageStacks, so broadcasts skip it; LogReader adds to
     * it directly.
     */
    public static final MessageStack consoleStack = new MessageStack(null);
    // log events reach it from any thread, logins from the web server's
    public static final Map<Account, MessageStack> messageStacks = new ConcurrentHashMap<>();

    public static void addMessageToAccountsWithPermission(String permission, Message message) {
        // The key set of a ConcurrentHashMap can be iterated while other threads add or remove
        // accounts; an account added mid-loop may or may not receive this message.
        for(Account acc : messageStacks.keySet()) {
            if (acc.hasPermission(permission)) {
                System.out.println("acc: " + acc.getUsername());
                // apply builds a separate copy for each account, so resolving a PermissionBranch
                // for one account does not change what the next account receives.
                messageStacks.get(acc).add(message.apply(acc));
            }
        }
    }

    public static MessageStack createMessageStack(Account account) {
        MessageStack messageStack = new MessageStack(account);
        // Replaces any stack already held for the same Account object, which drops its queued
        // messages.
        messageStacks.put(account, messageStack);
        return messageStack;
    }

    public static void removeMessageStack(Account account) {
        if(account != null)
            messageStacks.remove(account);
    }

    public static MessageStack get(String session) {
        // A session must be present in WebServer.logins, since a null account as the key makes
        // ConcurrentHashMap.get throw NullPointerException.
        return messageStacks.get(WebServer.logins.get(session));
    }

    private final List<Message> messages = new ArrayList<>();
    private final Account account;

    public MessageStack(Account account) {
        this.account = account;
    }

    /**
     * Synchronized because log and game events add messages while web requests drain them.
     */
    public synchronized void add(final Message message) {
        this.messages.add(message);
    }

    public synchronized JSONArray getStack() {
        JSONArray array = new JSONArray();
        for(JSONObject jsonObject : messages)
            array.add(jsonObject);
        // Draining clears the queue, so each message is delivered once.
        messages.clear();
        return array;
    }

    public synchronized JSONArray getStack(boolean silent) {
        // Silent mode returns a copy and leaves the queue intact.
        if(silent) {
            JSONArray array = new JSONArray();
            for(JSONObject jsonObject : messages)
                array.add(jsonObject);
            return array;
        } else {
            return getStack();
        }
    }

    /**
     * Only messages whose type equals channel are taken and removed; messages of other types stay
     * queued in their order.
     */
    public synchronized JSONArray getChannel(final String channel) {
        JSONArray array = new JSONArray();
        for(JSONObject jsonObject : messages)
            if(jsonObject.get("type").equals(channel))
                array.add(jsonObject);

        for (Object o : array) {
            messages.remove(o);
        }
        return array;
    }

    public List<Message> getMessageStack() {
        // Returns the backing list itself, so changes made through it affect the queue directly.
        return messages;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * A message is a JSON object with a "type" key naming its channel and a "content" key with the
     * payload.
     */
    public static class Message extends JSONObject {

        public Message(final String type, Object content){
            put("type", type);
            if(content instanceof String)
                content = ((String)content).replaceAll("\u001B\\[[;\\d]*m", "");
            put("content", content);
        }

        // resolves permission branches for the given account on a copy, so the original stays usable for other accounts
        public Message apply(final Account account) {
            // The copy gets the same type and content; the branches below then replace the content
            // when it holds permission-dependent values.
            Message applied = new Message((String) get("type"), get("content"));
            if(get("content") instanceof PermissionBranch) {
                applied.put("content", ((PermissionBranch)get("content")).getObject(account));
            } else if(get("content") instanceof JSONObject) {
                // Content that is a JSON object is copied one level deep, and only its top-level
                // PermissionBranch values are resolved; nested objects are shared with the
                // original.
                JSONObject jo = new JSONObject();
                jo.putAll((JSONObject) get("content"));
                for(Object o : jo.keySet()){
                    if(jo.get(o) instanceof PermissionBranch)
                        jo.put(o, ((PermissionBranch)jo.get(o)).getObject(account));
                }
                applied.put("content", jo);
            }
            return applied;
        }
    }
}
