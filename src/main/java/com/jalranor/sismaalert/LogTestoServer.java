/*
 * Holds a single public text field, Testo, as a standalone object.
 */
package com.jalranor.sismaalert;

public class LogTestoServer {

	public String Testo;
	
	
}
