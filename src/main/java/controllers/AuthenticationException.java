/*
 * Checked exception that parseAuthorizationCode throws and catches itself when the code or
 * matching state is missing.
 */
package controllers;

public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 4713616807957526967L;
	
	public AuthenticationException() {
		super();
	}
	
	public AuthenticationException(Exception ex) {
		super(ex);
	}

}
