package com.calnetro.simpleKML.model;

/**
 * Base of LookAt, the camera view a feature may carry.
 */
public abstract class AbstractView {
}
