/*
 * Wraps one station record that arrives as a positional list and exposes its cells through typed
 * getters. Every getter needs setOriginalArray to have been called first; without a list they
 * throw a NullPointerException. The coordinates feed the clustering position, an Android Location
 * and toString. Prices are converted from raw maps once and then cached. The favorite flag and the
 * two distance fields sit beside the list and are not derived from it.
 */
package com.evdadex.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"__type"})
public class Station implements ClusterItem, Serializable {
    private static final long serialVersionUID = 1L;
    
    private boolean favorite = false;
    public double rawDistance;
    public String userDistance;
    // Cells read here: 0, 1 and 2 are the address lines and city, 4 the store number, 5 the update
    // value, 6 and 7 latitude and longitude, 9 the prices, 11 the state, 13 the second store
    // number, 14 the zip and 15 the amenities.
    private List<Object> originalArray;
    
    @JsonProperty(value="__type")
    public String get__type() {
        return "Station:#HessData.Model";
    }
    
    private List<Price> prices;
    
    // Returns true only when cell 13 holds a positive Integer; null or 0 gives false.
    public boolean isWilco() {
        Integer wilcoStationNum = (Integer)originalArray.get(13);
        
        if(wilcoStationNum != null && wilcoStationNum > 0) {
            return true;
        }
        
        return false;
    }
    
    // For example, with cell 4 = 120 and cell 13 = 0 this returns 120; with cell 13 = 57 it
    // returns 57 instead.
    public Integer getStoreNumber() {
        Integer stationNum = (Integer)originalArray.get(4);
        Integer wilcoStationNum = (Integer)originalArray.get(13);
        
        
        if(isWilco()) {
            return wilcoStationNum;
        }
        
        
        return stationNum;
    }
    
    @JsonProperty(value="Latitude")
    public double getLatitude() {
        // Cells 6 and 7 must hold Doubles; any other number type fails the cast, and null fails on
        // unboxing.
        return (Double)originalArray.get(6);
    }

    @JsonProperty(value="Longitude")
    public double getLongitude() {
        return (Double)originalArray.get(7);
    }
    
    @JsonProperty(value="Prices")
    public List<Price> getPrices() {
        // The list is built on the first call and cached. Later calls, even after
        // setOriginalArray, return that same list, and a null cell 9 leaves it null.
        if(prices == null && originalArray.get(9) != null) {
            ArrayList<LinkedHashMap> priceList = (ArrayList<LinkedHashMap>)originalArray.get(9);
            prices = new ArrayList<Price>();
            
            for(LinkedHashMap h : priceList) {
                prices.add(new Price(h));
            }
        }
        
        return prices;
    }
    
    // Searches the list in order and returns the first price whose fuel type matches. It returns
    // null when nothing matches or there are no prices.
    public Price getPrice(int fuel_type) {
        List<Price> prices = getPrices();
        
        if(prices != null) {
            for(Price p : prices) {
                if(p.getFuelType() == fuel_type) {
                    return p;
                }
            }
        }
        
        return null;
    }

    @JsonProperty(value="Address1")
    public String getAddress1() {
        return (String)originalArray.get(0);
    }
    
    @JsonProperty(value="Address2")
    public String getAddress2() {
        return (String)originalArray.get(1);
    }
    
    @JsonProperty(value="City")
    public String getCity() {
        return (String)originalArray.get(2);
    }
    
    @JsonProperty(value="State")
    public String getState() {
        return (String)originalArray.get(11);
    }
    
    @JsonProperty(value="Zip")
    public String getZip() {
        return (String)originalArray.get(14);
    }
    
    @Override
    public String toString() {
        return "Station[lat=" + getLatitude() + ",lon=" + getLongitude() + "]";
    }
    
    public List<Object> getOriginalArray() {
        return originalArray;
    }

    public void setOriginalArray(List<Object> array) {
        originalArray = array;
    }
    
    @Override
    public LatLng getPosition() {
        return new LatLng(getLatitude(), getLongitude());
    }

    public Location getLocation() {
        // The provider string is only a label; the result carries just coordinates, which is
        // enough for Location.distanceTo.
        Location l = new Location("station");
        
        l.setLatitude(getLatitude());
        l.setLongitude(getLongitude());
        
        return l;
    }
    
    public boolean isFavorite() {
        return favorite;
    }
    
    public void setFavorite(boolean _favorite) {
        favorite =  _favorite;
    }
    
    public String getAmenitiesString() {
        String result;
        
        // The size check guards cell 15, the only cell here read with a bounds check. A short list
        // or a null cell falls back to a fixed string of zeros.
        if(originalArray.size() > 15 && originalArray.get(15) != null)
        {
            result = originalArray.get(15).toString();
        }
        else
        {
            result = "000000000000000000000000000000000000000000000000000000000";
        }
        
        return result;
    }

    public String lastUpdated()
    {
            String lastUpdated = "";

            // A null cell 5 gives an empty string; otherwise the object in the cell is turned into
            // text with toString.
            if(originalArray.get(5) != null)
            {
                lastUpdated =  originalArray.get(5).toString();
            }

            return lastUpdated;
    }
}
