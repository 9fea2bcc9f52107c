/*
 * Names a target by kind (device, topic, group, all, or none) and an optional string id. The
 * constructor parses text, treating a leading "*" and the empty string as special cases before the
 * same "suffix_id" split that Instance uses. Factories build each kind directly from an int or a
 * string id.
 */
package com.selnoto.one.push.id;

import java.util.StringTokenizer;

public class Subject extends Identity { 
    
    public enum Type implements IdentityType {
        DEVICE("dv"),
        TOPIC("to"),
        GROUP("gr"),
        ALL("*"),
        NONE("");
        
        private final String suffix;
        
        Type(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
        
        public String getLabel() {
            return name();
        }
        
        /**
         * NONE's empty suffix matches only empty text, which the constructor handles before
         * tokenizing, because StringTokenizer never returns empty tokens.
         */
        public static Type fromString(String text) {
            for (Type b : Type.values()) {
                if (b.suffix.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }        
        
    }
    
    /**
     * Checks run in order: any text starting with "*" is ALL regardless of what follows, the exact
     * empty string is NONE, and only otherwise is text such as "dv_7" split into DEVICE with id
     * "7"; ALL and NONE leave the id unassigned.
     */
    public Subject(String string) {
        if(string.startsWith(Type.ALL.suffix)) {
            type = Type.ALL;
        } else if(string.equals("")) {
            type = Type.NONE;
        } else {
            StringTokenizer st = new StringTokenizer(string, "_");
            if(st.hasMoreTokens()) {
                String nt = st.nextToken();
                type = Type.fromString(nt);
                if(type == null) {
                    type = Type.fromString(nt);
                }
            }
            if(st.hasMoreTokens()) {
                id = st.nextToken();
            }        
        }
    }
 
    protected Subject(Type type, String id) {
        super(type, id);
    }
    
    public static Subject Group(int id) {
        return new Subject(Type.GROUP, Integer.toString(id));
    }

    public static Subject Group(String id) {
        return new Subject(Type.GROUP, id);
    }

    public static Subject Topic(int id) {
        return new Subject(Type.TOPIC, Integer.toString(id));
    }

    public static Subject Topic(String id) {
        return new Subject(Type.TOPIC, id);
    }

    public static Subject Device(int id) {
        return new Subject(Type.DEVICE, Integer.toString(id));
    }

    public static Subject Device(String id) {
        return new Subject(Type.DEVICE, id);
    }

    /**
     * Stores a null id, so equals called on this object compares only the kind.
     */
    public static Subject All() {
        return new Subject(Type.ALL, null);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Subject)) {
            return false;
        }
        Subject other = (Subject) object;
        // Only fields that are non-null on this object are compared; a null id or type here
        // accepts any value in the other object.
        if (this.id != null && !this.id.equals(other.id)) {
            return false;
        }
        if (this.type != null && !this.type.equals(other.type)) {
            return false;
        }
        return true;
    }
    
}
