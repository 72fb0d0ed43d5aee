/*
 * Declares an empty public class with no fields, methods or constructors of its own.
 */
package com.jalmevik.user.apps.app202204289271;

public class Constant {
}
