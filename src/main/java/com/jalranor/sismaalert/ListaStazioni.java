/*
 * Wraps a list of UtenteServer entries in a single object with one public field.
 */
package com.jalranor.sismaalert;

import java.util.List;

public class ListaStazioni {

	public List<UtenteServer> listaUtenti;
	
	
}
