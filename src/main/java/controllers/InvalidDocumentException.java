/*
 * Checked exception for invalid documents; the one-argument constructor keeps the given exception
 * as its cause.
 */
package controllers;

public class InvalidDocumentException extends Exception {

	private static final long serialVersionUID = -2348534545920183826L;

	public InvalidDocumentException() {
		super();
	}
	
	public InvalidDocumentException(Exception ex){
		super(ex);
	}
	
}
