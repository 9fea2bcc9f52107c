/*
 * Represents a named permission and maps a permission name to a display label from the application
 * resource bundle.
 */
package com.selnoto.security;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.ResourceBundle;

public class Permission extends SerializableAdapter {
    
    public Permission() {
        super();
    }
    
    protected Permission(String name) {
        this.name = name;
    }

    public static String getLabel(String permission) {
        ResourceBundle resource = ResourceBundle.getInstance();
        return getLabel(permission, resource);
    }

    public static String getLabel(String permission, String locale) {
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        return getLabel(permission, resource);
    }

    private static String getLabel(String permission, ResourceBundle resource) {
        // The key is the prefix plus the name, or the bare prefix for null; a null or empty result
        // falls back to the UNKNOWN entry.
        String label = resource.getString("PERMISSION_TYPE_" + (permission == null ? "" : permission));
        if((label == null) || label.equals("")) {
            label = resource.getString("UNKNOWN"); // no translation
        }
        return label;
    }
    
}
