/*
 * Declares an empty class with no state and no methods.
 */
package com.drabeza.playkids.talk.model;

public class PKTMessageRepository {
}
