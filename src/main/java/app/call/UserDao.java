/*
 * Writes an Account's settings back to its row in the users table. It opens a DatabaseSession with
 * the stored context, then closes the database and the helper after the update.
 */
package app.call;

import android.content.ContentValues;

public final class UserDao {
    private String tableName;
    public AppContext context;

    public UserDao(AppContext context) {
        tableName = "users";
        this.context = context;
    }

    public UserDao() {
    }

    public final void updateUser(Account account) {
        DatabaseSession session = new DatabaseSession();
        session.open(context);
        ContentValues contentValues = new ContentValues();
        // Only a value of exactly 1 counts as enabled; for example, rememberMe 2 stores rememberme
        // 0 and an empty pwd.
        boolean tUserRemeberMe = (account.rememberMe == 1);
        boolean tUserStun = (account.enableStun == 1);
        contentValues.put("name", account.name);
        contentValues.put("rememberme", Integer.valueOf(tUserRemeberMe ? 1 : 0));
        // The password is kept only when remember-me is on, with null saved as an empty string;
        // otherwise any stored password is overwritten with an empty one.
        if (tUserRemeberMe) {
            contentValues.put("pwd", account.password == null ? "" : account.password);
        } else {
            contentValues.put("pwd", "");
        }
        contentValues.put("enablestun", Integer.valueOf(tUserStun ? 1 : 0));
        contentValues.put("stunserver", account.stunServer);
        contentValues.put("stunport", Integer.valueOf(account.stunPort));
        contentValues.put("disname", account.displayName);
        contentValues.put("domain", account.domain);
        contentValues.put("author", account.author);
        contentValues.put("transport", Integer.valueOf(account.transport));
        contentValues.put("port", Integer.valueOf(account.port));
        contentValues.put("realm", account.realm);
        // The column is spelled "defaul"; any positive isDefault stores true.
        contentValues.put("defaul", Boolean.valueOf(account.isDefault > 0));
        // The update touches only the row whose id matches; if no row matches, nothing is written.
        String strFilter = "id = '" + account.id + "'";
        session.database.update("users", contentValues, strFilter, null);
        session.database.close();
        session.helper.close();
    }
}
