/*
 * In-memory copy of one row of the accounts table, identified by username. load must succeed
 * before the other methods are meaningful: until then the password is null, the permission list is
 * empty and isOp is false. A successful load also gives the account a message stack, so broadcast
 * messages start reaching it.
 */
package me.fendato.mcview.util;

import java.util.ArrayList;
import java.util.List;

import me.fendato.mcview.McView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Account {

    private final String username;
    private String password;

    private boolean isOp;

    private final List<String> permissions = new ArrayList<>();

    public Account(String username) {
        this.username = username;
    }

    public boolean load(){
        // Returns false when the lookup yields null, which covers both a missing username and a
        // database error.
        JSONObject jsonObject = McView.getMySQL().getSingle("SELECT * FROM accounts WHERE username=?", username);
        if(jsonObject == null){
            return false;
        }

        this.password = (String)jsonObject.get("password");
        JSONArray array = new JSONArray();
        try {
            // The permissions column holds JSON array text; on a parse error the stack trace is
            // printed and the empty array is kept, so the account gets no listed permissions.
            array = (JSONArray) new JSONParser().parse((String)jsonObject.get("permissions"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Cleared first so a second load replaces the list instead of appending duplicates.
        this.permissions.clear();
        for(Object o : array){
            // Entries that are not strings are skipped.
            if(o instanceof String)
                this.permissions.add((String)o);
        }

        this.isOp = (boolean)jsonObject.get("isOp");

        // Account does not override equals, so the map is keyed by this object's identity:
        // reloading keeps its queued messages, while another Account object for the same username
        // gets its own stack.
        if(!MessageStack.messageStacks.containsKey(this))
            MessageStack.createMessageStack(this);
        return true;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasPermission(final String permission) {
        // Operators pass every permission check regardless of the list.
        if(this.isOp)
            return true;
        return this.permissions.contains(permission);
    }

    public boolean tryLogin(final String password) {
        return password.equals(this.password);
    }
}
