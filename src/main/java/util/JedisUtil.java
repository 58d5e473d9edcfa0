/*
 * Declares the empty JedisUtil class, which has no fields or methods.
 */
package util;

public class JedisUtil {
}
