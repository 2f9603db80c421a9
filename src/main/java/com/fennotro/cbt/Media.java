/*
 * Holds one media item as public fields: ids, title, text, links, thumbnail, featured and live
 * markers, and three button label and link pairs. Being Serializable lets whole instances be
 * written with Java serialization.
 */
package com.fennotro.cbt;

import java.io.Serializable;

public class Media implements Serializable
{
    private static Media instance = new Media();

    public String category_id;
    public String video_thumbnail_image;
    public String text;
    public String title;
    public String url;
    public String yid;
    public String isFeatured;
    public int id;
    public String position;

    public String btn1text;
    public String btn1url;
    public String btn2text;
    public String btn2url;
    public String btn3text;
    public String btn3url;

    public String scurl;
    public String scusername;
    public String scimage;

    public boolean live;
    public String isCustomImage;

    public Media()
    {



    }

}
