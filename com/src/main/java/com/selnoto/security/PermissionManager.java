/*
 * Looks up permissions by numeric id and lists all available ones.
 */
package com.selnoto.security;

import java.util.Enumeration;

public interface PermissionManager {
    
    Permission getPermission(long id) throws Exception;
    
    Enumeration<Permission> getPermissions() throws Exception;
    
}
