/*
 * Stores and loads the user's settings as strings in the private SharedPreferences file SETTINGS,
 * under keys prefixed UTENTE_, and resolves the country code. SalvaUtente and getUtente map a
 * Utente object to and from those keys. Both go through CaricaImpostazioni and SalvaImpostazioni,
 * which need Home.contesto to be set.
 */
package com.jalranor.sismaalert;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class DataManager {

	public static String CountryCodeServer = "";
	
	public static void SalvaUtente(Utente utente)
			{
		// The country code saved is whatever getCountryCode resolves, so a server or locale value
		// becomes the stored one.
		utente.CountryCode = getCountryCode(); 
		if (utente.CountryCode.length() > 0)
			SalvaImpostazioni("UTENTE_CountryCode", "" + utente.CountryCode);
		   // Zero or empty fields are skipped, leaving any earlier stored value in place. Lat, Lon
		   // and DataUltimoUpdate are written every time because a concatenated value is never
		   // empty, and IsNotificheAttive is written unconditionally so that 0 can be stored.
		   if(utente.IDDISPOSITIVO>0)
			   SalvaImpostazioni("UTENTE_IDDISPOSITIVO", utente.IDDISPOSITIVO+"" );
		   if((utente.Lat+"").length()>0)
			   SalvaImpostazioni("UTENTE_Lat", utente.Lat+"" );
		   if((utente.Lon+"").length()>0)
			   SalvaImpostazioni("UTENTE_Lon", utente.Lon+"" );
		   if(utente.ApiKey.length()>0)
			   SalvaImpostazioni("UTENTE_ApiKey", utente.ApiKey+"" );
		   if(utente.BitArray>0)
			   SalvaImpostazioni("UTENTE_BitArray", utente.BitArray+"" );
		   
		   if((utente.DataUltimoUpdate+"").length()>0)
			   SalvaImpostazioni("UTENTE_DataUltimoUpdate", utente.DataUltimoUpdate+"" );
		   
		   SalvaImpostazioni("UTENTE_IsNotificheAttive", utente.IsNotificheAttive+"" );
		   if(utente.KeyNotifiche.length()>0)
			   SalvaImpostazioni("UTENTE_KeyNotifiche", utente.KeyNotifiche+"" );
		   
		   if(utente.KmEntro>0)
			   SalvaImpostazioni("UTENTE_KmEntro",  utente.KmEntro+"");
			}
	
	public static Utente getUtente() {
		Utente u = new Utente();
		u.CountryCode = getCountryCode(); 
		u.IDDISPOSITIVO = Uty.ConvertToint(CaricaImpostazioni("UTENTE_IDDISPOSITIVO"));
		u.KeyNotifiche = CaricaImpostazioni("UTENTE_KeyNotifiche");

		u.IsNotificheAttive = Uty.ConvertToint(CaricaImpostazioni("UTENTE_IsNotificheAttive"));
		u.ApiKey = CaricaImpostazioni("UTENTE_ApiKey");
		u.Lat = Uty.ConvertToDouble(CaricaImpostazioni("UTENTE_Lat"));
		u.Lon = Uty.ConvertToDouble(CaricaImpostazioni("UTENTE_Lon"));
		u.BitArray = Uty.ConvertToint(CaricaImpostazioni("UTENTE_BitArray"));
		u.KmEntro = Uty.ConvertToint(CaricaImpostazioni("UTENTE_KmEntro"));
		u.DataUltimoUpdate = CaricaImpostazioni("UTENTE_DataUltimoUpdate");
		return u;
	}
	
	/**
	 * Returns "" for a missing key or on any exception, so callers cannot tell an absent value
	 * from an empty one.
	 */
	public static String CaricaImpostazioni(String key)
			{
				try {
					SharedPreferences settings = Home.contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
					return settings.getString(key, ""); // "" = default value

				} catch (Exception e) {
				}
				return "";
			}
	
	public static void SalvaImpostazioni( String key, String val) 
			{
				try
				{
					SharedPreferences settings = Home.contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(key, val);
					// commit writes synchronously; on any exception the value is silently not
					// saved.
					editor.commit();
				}
				catch(Exception e)
				{
					
				}
	}    
	
	/**
	 * Priority is the in-memory server value, then the stored value, then the device locale's
	 * country; a server or stored value must be longer than one character to be used.
	 */
	public static  String getCountryCode()
	{
		String cc = DataManager.CountryCodeServer;
		if(cc!= "" && cc.length() > 1)
			{
			 return DataManager.CountryCodeServer;
			}
		 cc  = CaricaImpostazioni("UTENTE_CountryCode") ;
		if(cc!= "" && cc.length() > 1)
			 return cc;
		
		return Locale.getDefault().getCountry();
		
	}
	
}
