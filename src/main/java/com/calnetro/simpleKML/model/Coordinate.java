package com.calnetro.simpleKML.model;

/**
 * One KML "lon,lat[,alt]" tuple; note that the longitude comes first. Not an annotated class: the
 * Serializer's transform converts it to and from text.
 */
public class Coordinate {

    private Double longitude;
    private Double latitude;
    private Double altitude;

    public Coordinate(double longitude, double latitude, Double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    /**
     * Parses the text of a Point's coordinates element; surrounding whitespace is ignored.
     */
    public Coordinate(String raw) {
        // Fewer than two comma parts throws ArrayIndexOutOfBoundsException; a non-number throws
        // NumberFormatException.
        String[] coords = raw.trim().split(",");
        this.longitude = Double.parseDouble(coords[0]);
        this.latitude = Double.parseDouble(coords[1]);
        // Altitude stays null when absent, so toString writes back only two values.
        if (coords.length > 2) {
            this.altitude = Double.parseDouble(coords[2]);
        }
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    @Override
    public String toString() {
        // e.g. (2.35, 48.85, no altitude) gives "2.35,48.85", longitude first as in KML.
        String result = longitude + "," + latitude;
        if (altitude != null) {
            result += "," + altitude;
        }
        return result;
    }
}
