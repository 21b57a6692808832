package com.jalranor.sismaalert;

/**
 * The device's user as the server knows it; Gson serialises it field by field.
 */
public class Utente {

	public String CountryCode = "";
	public String ApiKey = "";
	public String KeyNotifiche = "";
	public String DataUltimoUpdate = "";
	public int IDDISPOSITIVO;
	public int BitArray;
	public int IsNotificheAttive;
	public int KmEntro;
	public double Lat;
	public double Lon;

}
