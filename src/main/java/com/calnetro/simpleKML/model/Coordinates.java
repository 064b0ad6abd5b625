/*
 * Parses whitespace-separated coordinate tuples into Coordinate objects and joins them back with
 * single spaces in toString. For example, " 1,2 3,4,5" gives two entries, the second with altitude
 * 5.
 */
package com.calnetro.simpleKML.model;

import java.util.ArrayList;

public class Coordinates {

    private ArrayList<Coordinate> list;

    public Coordinates(String raw) {
        this.list = new ArrayList<Coordinate>();
        // Leading whitespace is stripped so that split does not yield an empty first token. An
        // empty string still reaches parseDouble("") and throws NumberFormatException.
        raw = raw.replaceFirst("^\\s+", "");
        String[] rawPoints = raw.split("\\s+");
        for (String point: rawPoints) {
            // split on commas that are not escaped with a backslash
            String[] coords = point.split("(?<!\\\\),");
            Double altitude;
            // A fourth value or any later one in a tuple is ignored, and a tuple with two values
            // gets a null altitude.
            if (coords.length > 2) {
                altitude = Double.parseDouble(coords[2]);
            } else {
                altitude = null;
            }
            this.list.add(new Coordinate(
                    Double.parseDouble(coords[0]),
                    Double.parseDouble(coords[1]),
                    altitude));
        }
    }

    public ArrayList<Coordinate> getList() {
        return list;
    }

    public void setList(ArrayList<Coordinate> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        // If the list is empty, this returns an empty string.
        String result = "";
        for (Coordinate c: this.list) {
            result += (result.isEmpty() ? "" : " ") + c.toString();
        }
        return result;
    }
}
