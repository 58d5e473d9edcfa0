/*
 * Checked exception carrying the server's error description from a failed token fetch.
 */
package baidu;

public class AuthException extends Exception {

	public AuthException(String message) {
		super(message);
	}

}
