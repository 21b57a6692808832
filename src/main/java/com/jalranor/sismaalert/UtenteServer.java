package com.jalranor.sismaalert;

/**
 * One station of the server's listaUtenti.
 */
public class UtenteServer {

	public int IDDISPOSITIVO;
	public double Lat;
	public double Lon;
	public String CountryCode;

}
