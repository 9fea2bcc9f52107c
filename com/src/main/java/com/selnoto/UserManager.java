/*
 * Declares lookups of users by id, by store and employee number, across all stores or one store,
 * and a check on whether a user may clock in at a date.
 */
package com.selnoto;

import java.util.Collection;
import java.util.Date;

public interface UserManager {
    public User getUser(long userId) throws Exception;
    public User getUser(Store store, String employeeNumber) throws Exception;
    public Collection<User> getUsers() throws Exception;
    public Collection<User> getUsers(Store store) throws Exception;
    public Collection<User> getStoreGroupDisabledUsers(Store store) throws Exception;
    public boolean isClockInAllowed(Store store, User user, Date date) throws Exception;
}
