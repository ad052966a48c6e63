package com.dortaro.moca;

/**
 * The MOCAProximity enum contains the possible proximities reported by
 * a beacon.
 */
public enum MOCAProximity {
    /**
     * Unknown proximity.
     */
    Unknown       (3),
    /**
     * Immediate proximity.
     */
    Immediate     (0),
    /**
     * Near proximity.
     */
    Near          (1),
    /**
     * Far proximity.
     */
    Far           (2);

    /**
     * Values run Immediate 0, Near 1, Far 2, Unknown 3, which differs from the declaration order.
     * Because of that, ordinal() cannot stand in for getValue().
     */
    private int mEnumValue;

    private MOCAProximity(int enumValue) {
        mEnumValue = enumValue;
    }

    public int getValue() {
        return mEnumValue;
    }

    public static MOCAProximity fromString(String proximityStr) {
        if (proximityStr != null) {
            // Matching ignores case and also accepts the spelling "inmediate". Null or
            // unrecognised input yields Unknown.
            String ps = proximityStr.toLowerCase();
            if (ps.equals("inmediate") || ps.equals("immediate")) {
                return Immediate;
            } else if (ps.equals("near")) {
                return Near;
            } else if (ps.equals("far")) {
                return Far;
            }
        }
        return Unknown;
    }
}
