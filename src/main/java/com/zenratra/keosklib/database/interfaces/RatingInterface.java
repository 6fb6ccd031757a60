/*
 * Declares no operations; RatingGreenDAO implements it with only a DAO field.
 */
package com.zenratra.keosklib.database.interfaces;

public interface RatingInterface {
}
