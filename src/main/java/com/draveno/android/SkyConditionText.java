/*
 * Turns a sky cover code into display text, which is worked out on the first getDescription call
 * and kept afterwards.
 */
package com.draveno.android;

public class SkyConditionText {
    String skyCode;
    boolean noData = true;
    boolean isNight = false;
    private String cachedDescription;
    int coverage = 0;

    /**
     * Clear-sky codes give 'Clear' at night and 'Sunny' otherwise; any unlisted code gives null.
     */
    private String describeSky(String skyCode){
        String description = null;
        switch (skyCode){
            case "SKC":
            case "CLR":
            case "NSC":
            case "CAVOK":
                description = (isNight) ? "Clear" : "Sunny";
                break;
            case "BKN":
                description = "Mostly Cloudy";
                break;
            case "OVC":
                description = "Overcast";
                break;
            case "FEW":
                description = "A Few Clouds";
                break;
            case "SCT":
                description = "Partly Cloudy";
                break;
            case "VV":
                description = "Sky Obscured";
                break;
        }
        return description;
    }

    public String getDescription(){
        // isNight is read only when the text is first computed, so changing it later keeps the old
        // text. A null result is not cached and is computed again on each call.
        if(cachedDescription == null){
            cachedDescription = describeSky(skyCode);
        }
        return cachedDescription;
    }
}
