package com.calnetro.simpleKML.model;

/**
 * Base of Point, LineString and Polygon.
 */
public abstract class Geometry {
}
