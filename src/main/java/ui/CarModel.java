/*
 * Immutable car description used by the garage pager and its touch handling.
 */
package ui;

import java.util.ArrayList;

/**
 * One car of the garage: its VehicleActivity id, picture, maker's flag (null for the
 * placeholders), engine figures and whether it is offered. GarageActivity fills cars once.
 */
public final class CarModel {
    /**
     * A raw list shared statically; garage page i reads element i, so every element must be a
     * CarModel.
     */
    public static ArrayList cars;

    public final int id;
    /**
     * Passed to setImageResource, so it must be a drawable resource id.
     */
    public final int image;
    /**
     * Integer, not int, so a car can have no flag (null); the adapter then hides the flag image.
     */
    public final Integer flag;
    public final String engine;
    public final String displacement;
    public final String power;
    public final String torque;
    public final boolean availability;

    public CarModel(int id, int image, Integer flag, String engine, String displacement, String power, String torque, boolean availability) {
        this.id = id;
        this.image = image;
        this.flag = flag;
        this.engine = engine;
        this.displacement = displacement;
        this.power = power;
        this.torque = torque;
        this.availability = availability;
    }
}
