/*
 * Serializable holder for one favorite id, which starts as an empty string rather than null.
 */
package com.evdadex.model;

import java.io.Serializable;

public class Favorite implements Serializable
{
    private String favoriteID = "";

    public String getFavoriteID(){return this.favoriteID;}
    public void setFavoriteID(String _favoriteID){ this.favoriteID = _favoriteID;}
}
