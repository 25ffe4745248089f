package com.evdadex.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * One price of a store row, built from a map with the keys "fueltype" (1 regular .. 4 diesel),
 * "price" (a number) and "grade" (the name shown for non-regular fuel).
 */
public class Price implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int fuelType;
    private final double price;
    private final String grade;

    public Price(LinkedHashMap map) {
        fuelType = ((Number) map.get("fueltype")).intValue();
        price = ((Number) map.get("price")).doubleValue();
        grade = (String) map.get("grade");
    }

    public int getFuelType() { return fuelType; }
    public double getPrice() { return price; }
    public String getGrade() { return grade; }
}
