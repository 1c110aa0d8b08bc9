/*
 * Declares an empty abstract class with no fields or methods, so it carries no state or behaviour.
 */
package com.github.shadowsocks;

public abstract class e0_2 {
}
