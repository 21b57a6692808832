package com.jalranor.sismaalert;

/**
 * One earthquake as the server sends it. DataOra is "yyyy-MM-dd'T'HH:mm:ss" in UTC.
 */
public class TerremotoClass {

	public float Magnitudo;
	public String DataOra;
	public String Paese;
	public int Profondita;
	public double Latitudine;
	public double Longitudine;

}
