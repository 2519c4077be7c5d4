/*
 * Turns the coded parts of a weather observation into English words. Each raw field is decoded by
 * decodeCode through its own getter, which keeps the first non-null result.
 * WeatherObservation.getConditionText calls these getters and puts the words together into a
 * summary.
 */
package com.draveno.android;

public class WxPhenomenon {
    boolean noData = true;
    String rawDescriptor;
    String rawIntensity;
    String rawPrecipitation;
    String rawProximity;
    String rawObscuration;
    String rawOther;
    private String cachedDescriptor;
    private String cachedIntensity;
    private String cachedPrecipitation;
    private String cachedProximity;
    private String cachedObscuration;
    private String cachedOther;

    /**
     * Only the first two characters are looked up, so "TSRA" decodes as "TS" to "Thunderstorm",
     * while one-character codes such as "+" are kept whole. An unknown code gives null, and the
     * callers skip null parts.
     */
    private String decodeCode(String code) {
        if (code.length() > 2) {
            code = code.substring(0, 2);
        }
        switch (code) {
            case "+":
                return "Heavy";
            case "-":
                return "Light";
            case "BC":
                return "Patches of";
            case "BL":
                return "Blowing";
            case "BR":
                return "Mist";
            case "DR":
                return "Low drifting";
            case "DS":
                return "Duststorm";
            case "DU":
                return "Widespread Dust";
            case "DZ":
                return "Drizzle";
            case "FC":
                return "Funnel Cloud";
            case "FG":
                return "Fog";
            case "FU":
                return "Smoke";
            case "FZ":
                return "Freezing";
            case "GR":
                return "Hail";
            case "GS":
                return "Small Hail/Pellets";
            case "HZ":
                return "Haze";
            case "IC":
                return "Ice Crystals";
            case "MI":
                return "Shallow";
            case "PL":
                return "Ice Pellets";
            case "PO":
                return "Dust/Sand Whirls";
            case "PR":
                return "Partial";
            case "PY":
                return "Spray";
            case "RA":
                return "Rain";
            case "SA":
                return "Sand";
            case "SG":
                return "Snow Grains";
            case "SH":
                return "Showers";
            case "SN":
                return "Snow";
            case "SQ":
                return "Squall";
            case "SS":
                return "Sandstorm";
            case "TS":
                return "Thunderstorm";
            case "UP":
                return "Wintry Mix";
            case "VA":
                return "Volcanic Ash";
            case "VC":
                return "in the vicinity";
            default:
                return null;
        }
    }

    /**
     * A null result is not stored, so an unknown code is decoded again on every call. Once a
     * non-null word is stored, a later change to the raw field has no effect.
     */
    public String getDescriptor() {
        if (cachedDescriptor == null) {
            cachedDescriptor = decodeCode(rawDescriptor);
        }
        return cachedDescriptor;
    }

    public String getIntensity() {
        if (cachedIntensity == null) {
            cachedIntensity = decodeCode(rawIntensity);
        }
        return cachedIntensity;
    }

    public String getObscuration() {
        if (cachedObscuration == null) {
            cachedObscuration = decodeCode(rawObscuration);
        }
        return cachedObscuration;
    }

    public String getOther() {
        if (cachedOther == null) {
            cachedOther = decodeCode(rawOther);
        }
        return cachedOther;
    }

    public String getPrecipitation() {
        if (cachedPrecipitation == null) {
            cachedPrecipitation = decodeCode(rawPrecipitation);
        }
        return cachedPrecipitation;
    }

    public String getProximity() {
        if (cachedProximity == null) {
            cachedProximity = decodeCode(rawProximity);
        }
        return cachedProximity;
    }
}
