/*
 * Declares user storage searchable by id, email, app id and payment user id. The first update
 * finds the user by id and old email and overwrites the other fields; the second writes an already
 * loaded entity back.
 */
package com.zenratra.keosklib.database.interfaces;

import database.User;

import java.util.List;

public interface UsersInterface {
    /**
     * An id of 0 lets the database assign the id; the row id is returned.
     */
    long insert(long id, String email, String password, String appID, String paymentUserID);

    /**
     * Every key that is not 0 or null narrows the search; returns the first match or null.
     */
    User select(long id, String email, String appID, String paymentUserID);

    List<User> selectAll();

    void update(long id, String oldEmail, String newEmail, String password, String appID, String paymentUserID);

    void update(User user);
}
