package com.dortaro.moca;

/**
 * A named numeric tag of the instance.
 */
public class MOCATag {
    private final String _name;
    private final double _value;

    public MOCATag(String name, double value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public double getValue() {
        return _value;
    }
}
