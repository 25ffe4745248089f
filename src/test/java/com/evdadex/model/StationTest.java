/*
 * Checks how Station reads a store row given as a positional list: which store number it reports,
 * how it finds a price by fuel type, and what amenity flags it gives when the row has none.
 */
package com.evdadex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;

/** Station's reading of a store row, as the store list sends it. */
public class StationTest {

	/**
	 * Builds a row with the store number at index 4, the price list at index 9 and the second
	 * brand number at index 13; it is copied into an ArrayList so it can be resized, unlike the
	 * Arrays.asList view.
	 */
	private static Station station(Integer storeNumber, Integer secondBrandNumber, Object prices) {
		List<Object> row = new ArrayList<Object>(Arrays.asList("1 Main St", "", "Harrisburg", null, storeNumber,
				"2026-12-01T08:00:00.000", 40.27, -76.88, null, prices, null, "PA", null, secondBrandNumber, "171011234"));
		Station station = new Station();
		station.setOriginalArray(row);
		return station;
	}

	private static LinkedHashMap<String, Object> price(int fuelType, double price, String grade) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("fueltype", fuelType);
		map.put("price", price);
		map.put("grade", grade);
		return map;
	}

	@Test
	public void storeNumberIsTheSecondBrandNumberWhenThereIsOne() {
		assertEquals(Integer.valueOf(37), station(812, 37, null).getStoreNumber());
		assertEquals(Integer.valueOf(812), station(812, null, null).getStoreNumber());
	}

	@Test
	public void priceIsFoundByFuelTypeNotByPosition() {
		// Type 4 is listed before type 1, and getPrice(4) still finds it though the list has only
		// two entries; a type that is not listed (2), or no price list at all, gives null.
		Station station = station(1, null, new ArrayList<Object>(Arrays.asList(price(4, 3.99, "DIESEL"), price(1, 3.19, "REGULAR"))));
		assertEquals(3.19, station.getPrice(1).getPrice(), 0.0001);
		assertEquals("DIESEL", station.getPrice(4).getGrade());
		assertNull(station.getPrice(2));
		assertNull(station(1, null, null).getPrice(1));
	}

	@Test
	public void missingAmenitiesReadAsNoFlagForEveryAmenity() {
		String amenities = station(1, null, null).getAmenitiesString();
		// the store details read flags up to index 56
		assertEquals(57, amenities.length());
		assertEquals('0', amenities.charAt(56));
	}
}
