/*
 * Pairs a user with the way they authenticated, given as one of three method constants, and
 * converts both to and from a map. The user is nested as its own map, produced by the user's write
 * and rebuilt through the factory.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.User;

import java.util.Map;

public class AuthUser extends MappableAdapter {

    public static final int METHOD_MANUAL = 0;
    public static final int METHOD_SWIPE = 1;
    public static final int METHOD_BIOMETRIC = 2;

    protected User user;
    /**
     * Defaults to manual entry when no constructor supplies a method.
     */
    protected int method = METHOD_MANUAL;

    public AuthUser() {
    }

    public AuthUser(User user) {
        this();
        this.user = user;
    }

    /**
     * Chains through the single-user constructor, so the user is set before the method.
     */
    public AuthUser(User user, int method) {
        this(user);
        this.method = method;
    }

    @Override
    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);

        // An absent user key leaves the current user unchanged rather than clearing it.
        if (m.get("user") != null) {
            setUser(factory.create(User.class, (Map) m.get("user")));
        }

        setMethod(factory.getInteger(m, "method"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map m = super.write(factory, forStorage);

        // A null user is left out of the map entirely.
        if (user != null) {
            m.put("user", user.write(factory, forStorage));
        }

        factory.put(m, "method", getMethod());

        return m;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

}
