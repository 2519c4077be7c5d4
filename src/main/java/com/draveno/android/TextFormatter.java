/*
 * Static helpers that turn data into display text: a stack trace as a string, a compass bearing as
 * one of eight direction names, and short weather codes as readable words. The code lookups are
 * exact, case-sensitive string switches. An unknown code maps to an empty string, or adds nothing
 * to a hazard list. None of the helpers keep state.
 */
package com.draveno.android;

import java.io.PrintWriter;
import java.io.StringWriter;

public class TextFormatter {

    /**
     * Prints the full trace, including its causes, into an in-memory writer and returns it as one
     * string.
     */
    public static String stackTraceOf(Throwable t){

        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));

        return writer.toString();
    }

    /**
     * Maps degrees to eight 45-degree sectors centred on the compass points. North covers 0 up to
     * 22.5 and 337.5 through 360.
     * For example, 90 gives East. Values outside 0 to 360, and NaN, give Variable.
     */
    public static String windDirection(double degrees, boolean abbreviated){
        // Each boundary belongs to the sector clockwise from it: 22.5 gives Northeast, 337.5 gives
        // North, and 360 counts as North, like 0.
        if(degrees >= 0 && degrees < 22.5 || (degrees >= 337.5 && degrees <= 360)){
            return abbreviated ? "N" : "North";
        }
        else if(degrees >= 22.5 && degrees < 67.5){
            return abbreviated ? "NE" : "Northeast";
        }
        else if(degrees >= 67.5 && degrees < 112.5){
            return abbreviated ? "E" : "East";
        }
        else if(degrees >= 112.5 && degrees < 157.5){
            return abbreviated ? "SE" : "Southeast";
        }
        else if(degrees >= 157.5 && degrees < 202.5){
            return abbreviated ? "S" : "South";
        }
        else if(degrees >= 202.5 && degrees < 247.5){
            return abbreviated ? "SW" : "Southwest";
        }
        else if(degrees >= 247.5 && degrees < 292.5){
            return abbreviated ? "W" : "West";
        }
        else if(degrees >= 292.5 && degrees < 337.5){
            return abbreviated ? "NW" : "Northwest";
        }
        else{
            return abbreviated ? "Var" : "Variable";
        }
    }

    public static String describeHazards(String hazards){
        // Tokens are not trimmed, so "TOR, FL" gives only Tornado, because the second token is "
        // FL". A null argument throws.
        String[] hazardParts = hazards.split(",");
        String desc = "";

        // Output follows input order and repeats duplicates; for example, "TOR,LgA,TOR" gives
        // "Tornado, Large Hail, Tornado".
        for(String h : hazardParts){
            switch (h){
                case "LgA":
                    desc += ", Large Hail";
                    break;
                case "SmA":
                    desc += ", Small Hail";
                    break;
                case "TOR":
                    desc += ", Tornado";
                    break;
                case "FL":
                    desc += ", Frequent Lightning";
                    break;
                case "GW":
                    desc += ", Gusty Winds";
                    break;
                case "HvyRn":
                    desc += ", Heavy Rain";
                    break;
                case "DmgW":
                    desc += ", Damaging Winds";
                    break;
            }
        }

        if(!desc.isEmpty()){
            // Each name is appended with a leading ", ", so cutting the first two characters
            // removes the separator before the first name. For example, ", Tornado, Gusty Winds"
            // becomes "Tornado, Gusty Winds". With no known code, the result stays "".
            desc = desc.substring(2);
        }

        return desc;
    }

    /**
     * For example, "SChc" gives "Slight Chance". A null code throws from the string switch.
     */
    public static String coverageText(String cov){

        switch(cov){
            case "Areas":
                return "Areas";
            case "Brf":
                return "Brief";
            case "Chc":
                return "Chance";
            case "Def":
                return "Definite";
            case "Frq":
                return "Frequent";
            case "Inter":
                return "Intermittent";
            case "Iso":
                return "Isolated";
            case "Num":
                return "Numerous";
            case "Ocnl":
                return "Occasional";
            case "Pds":
                return "Periods";
            case "Lkly":
                return "Likely";
            case "Patchy":
                return "Patchy";
            case "SChc":
                return "Slight Chance";
            case "Sct":
                return "Scattered";
            case "Wide":
                return "Widespread";

        }

        return "";
    }

    /**
     * The match is exact, so "---" or "++" give "" instead of a stronger intensity.
     */
    public static String intensityText(String i){
        switch(i){
            case "--":
                return "Very Light";
            case "+":
                return "Heavy";
            case "-":
                return "Light";
            case "m":
                return "Moderate";
        }

        return "";
    }

    /**
     * Codes are matched whole, so a combined code such as "RW" has its own entry instead of being
     * read as R plus W; unlisted codes give "".
     */
    public static String phenomenonText(String p){
        switch(p){
            case "T":
                return "Thunderstorms";
            case "L":
                return "Drizzle";
            case "BD":
                return "Blowing Dust";
            case "IP":
                return "Sleet";
            case "BS":
                return "Blowing Snow";
            case "BN":
                return "Blowing Sand";
            case "H":
                return "Haze";
            case "IF":
                return "Ice Fog";
            case "K":
                return "Smoke";
            case "IC":
                return "Ice Crystals";
            case "ZY":
                return "Freezing Spray";
            case "S":
                return "Snow";
            case "R":
                return "Rain";
            case "ZL":
                return "Freezing Drizzle";
            case "RW":
                return "Rain Showers";
            case "ZF":
                return "Freezing Fog";
            case "ZR":
                return "Freezing Rain";
            case "SW":
                return "Snow Showers";
            case "F":
                return "Fog";
            case "FR":
                return "Frost";
            case "WP":
                return "Water Spouts";
            case "VA":
                return "Volcanic Ash";
            case "A":
                return "Hail";

        }

        return "";
    }
}
