/*
 * Models the KML LookAt camera view, reading longitude, latitude, heading and tilt as optional
 * numbers.
 */
package com.calnetro.simpleKML.model;

import org.simpleframework.xml.Element;

/**
 * Each missing element reads as 0, the KML default, so callers never get null.
 */
public class LookAt extends AbstractView {
    @Element(required = false)
    private Double longitude;
    @Element(required = false)
    private Double latitude;
    @Element(required = false)
    private Double heading;
    @Element(required = false)
    private Double tilt;

    public Double getLongitude() {
        return orZero(longitude);
    }

    public Double getLatitude() {
        return orZero(latitude);
    }

    public Double getHeading() {
        return orZero(heading);
    }

    public Double getTilt() {
        return orZero(tilt);
    }

    /**
     * Shared by the four getters; e.g. a LookAt with only a tilt of 45 gives getTilt() 45.0 and
     * getHeading() 0.0.
     */
    private static Double orZero(Double value) {
        if(value == null)
            return 0.0;
        else
            return value;
    }
}
