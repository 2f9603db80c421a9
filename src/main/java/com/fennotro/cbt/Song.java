/*
 * Holds one song's data as public fields that other classes fill and read directly; tempo, key,
 * notes, time signature and status start as empty strings rather than null, and notesHeight starts
 * at -1.
 */
package com.fennotro.cbt;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class Song implements Serializable {
    public String url;
    public String price;
    public String id;
    public String name;
    public String folder;
    public String version;
    public String previewUrl;
    public String videoUrl;
    public boolean dataloaded;
    public Bitmap imgVid;
    public Bitmap imgVidp;

    public String tempo="";
    public String strKey="";
    public String Notes="";
    public int notesHeight=-1;
    public String time_signature="";
    public String status="";
    ArrayList<String> arrTags=new ArrayList<>() ;

}
