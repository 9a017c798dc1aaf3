package me.fendato.mcview.util;

/**
 * Holds two alternative values and picks one depending on whether a given account has a
 * permission. This lets a single broadcast message carry different values to different accounts
 * when Message.apply resolves it.
 */
public class PermissionBranch {

    private final String permission;
    private final Object withPermission;
    private final Object withoutPermission;

    public PermissionBranch(final String permission, final Object withPermission, final Object withoutPermission) {
        this.permission = permission;
        this.withPermission = withPermission;
        this.withoutPermission = withoutPermission;
    }

    public Object getObject(final Account account) {
        // Goes through Account.hasPermission, so ops always get withPermission; for canKick that
        // gives true for kick-permitted accounts and false otherwise.
        if(account.hasPermission(permission)) {
            return withPermission;
        }
        return withoutPermission;
    }
}
