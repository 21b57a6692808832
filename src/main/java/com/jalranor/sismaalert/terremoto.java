package com.jalranor.sismaalert;

import android.graphics.drawable.Drawable;

//E' la matrice dei dati per la visualizzazione delle liste di terremoti
public class terremoto
{
    /**
     * Row values are held as display-ready strings and drawable; nothing here parses them.
     */
    public Drawable icon;
    public String DataOra;
    public String Potenza;
    public String Durata;

}
