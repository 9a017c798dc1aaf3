package me.fendato.mcview.util;

public class PermissionBranch {

    private final String permission;
    private final Object o1;
    private final Object o2;

    public PermissionBranch(final String permission, final Object object1, final Object object2) {
        this.permission = permission;
        this.o1 = object1;
        this.o2 = object2;
    }

    public Object getObject(final Account account) {
        if(account.hasPermission(permission)) {
            return o1;
        }
        return o2;
    }
}
