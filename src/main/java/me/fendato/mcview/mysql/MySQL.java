/*
 * JDBC client built from fixed URL and credentials that opens a fresh connection for every call
 * and closes it afterwards. The online flag records whether the last connection attempt worked.
 * Each query method makes one reconnect attempt through tryConnect when the flag is false. Values
 * are bound positionally to '?' placeholders. getAsJson turns result rows into JSON objects keyed
 * by column label, and the getSingle methods take its first row. Failures are reported to the
 * console instead of thrown: queries return null and statements return nothing.
 */
package me.fendato.mcview.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;

import me.fendato.mcview.McView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MySQL {

    private final String url;
    private final String user;
    private final String password;

    /**
     * False until tryConnect succeeds; set back to false whenever a connection cannot be opened.
     */
    private boolean online = false;

    public MySQL(final String url, final String user, final String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * The attempt is timed by subtracting two Date millisecond values; the connection is only a
     * probe and is closed at once.
     */
    public boolean tryConnect() {
        Date before = new Date();
        long taken;
        try {
            DriverManager.getConnection(url, user, password).close();
            online = true;
            taken = new Date().getTime() - before.getTime();
            McView.send("§2connected, attempt has taken " + taken + "ms.");
            return true;
        } catch (final SQLException sqlException) {
            online = false;
            taken = new Date().getTime() - before.getTime();
            McView.send("§4failed to connect to database attempt took " + taken + "ms.\n" + sqlException.getMessage());
            return false;
        }
    }

    public void runQuery(final String query, final Object[] values) {
        // When online is false this makes one new connection attempt per call before giving up.
        if (online || tryConnect()) {
            final Connection connection;
            try {
                connection = DriverManager.getConnection(url, user, password);
            } catch (final SQLException sqlException) {
                McView.send("§4failed to connect to database!\n" + sqlException.getMessage());
                online = false;
                return;
            }
            // Try-with-resources on an existing variable closes the connection after the
            // statement, whether it succeeded or failed.
            try (connection) {
                final PreparedStatement preparedStatement = connection.prepareStatement(query);
                // JDBC parameter indexes start at 1, so index i takes values[i - 1]; for example
                // values {"bob", 5} bind "bob" to the first '?' and 5 to the second.
                for (int i = 1; i < values.length + 1; i++) {
                    preparedStatement.setObject(i, values[i - 1]);
                }
                preparedStatement.execute();
            } catch (final SQLException sqlException) {
                // A statement error leaves online unchanged, since the connection itself worked.
                McView.send("§4there is something wrong with your statement '" + query + "'\n" + sqlException.getMessage());
            }
        } else {
            McView.send("§4failed to execute query because database is offline!");
        }
    }

    public JSONObject getSingle(String query){
        // An empty array means the query must contain no placeholders.
        return getSingle(query, new Object[0]);
    }

    // values are bound to the '?' placeholders of the query
    public JSONObject getSingle(String query, Object... values){
        JSONArray array = getAsJson(query, values);
        // Returns null both for errors and for zero rows; any rows after the first are dropped.
        if(array != null && !array.isEmpty()){
            return (JSONObject) array.get(0);
        }
        return null;
    }

    public JSONArray getAsJson(String query) {
        return getAsJson(query, new Object[0]);
    }

    // values are bound to the '?' placeholders of the query
    public JSONArray getAsJson(String query, Object... values) {
        if (online || tryConnect()) {
            Connection connection;
            try {
                connection = DriverManager.getConnection(url, user, password);
            } catch (final SQLException sqlException) {
                McView.send("§4failed to connect to database!\n" + sqlException.getMessage());
                online = false;
                return null;
            }
            try (connection) {
                final PreparedStatement statement = connection.prepareStatement(query);
                for (int i = 1; i < values.length + 1; i++) {
                    statement.setObject(i, values[i - 1]);
                }
                final ResultSet resultSet = statement.executeQuery();
                JSONArray array = new JSONArray();

                ResultSetMetaData rsmd = resultSet.getMetaData();
                int cols = rsmd.getColumnCount();

                while (resultSet.next()) {
                    JSONObject jsonObject = new JSONObject();

                    for (int i=0; i<cols; i++) {
                        // Labels rather than names are used, so a column aliased with AS appears
                        // under its alias; metadata indexes are 1-based like the parameters.
                        String col = rsmd.getColumnLabel(i+1);
                        jsonObject.put(col, resultSet.getObject(i+1));
                    }
                    array.add(jsonObject);
                }
                // No rows give an empty array, which callers can tell apart from the null returned
                // on errors.
                return array;
            } catch (final SQLException sqlException) {
                McView.send("§4there is something wrong with your statement '" + query + "'\n" + sqlException.getMessage());
                return null;
            }
        } else {
            McView.send("§4failed to execute query because database is offline!");
            return null;
        }
    }
}
