/*
 * Holds one weather observation and turns it into display text and an icon. getConditionText
 * builds a summary from decoded WxPhenomenon parts, or from the cloud layers, or from the hour of
 * day, and caches it on first use. getIconResource maps that summary to a drawable by keyword
 * matching. The feels-like getters choose between heat index, wind chill and plain temperature.
 */
package com.draveno.android;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherObservation {
    /**
     * Filled on the first getConditionText call; later edits to phenomena, cloudLayers or
     * localHour do not change the cached text.
     */
    private String cachedSummary = null;
    public double latitude = 0.0;
    public double longitude = 0.0;
    /**
     * NaN marks a value that was not reported, and the feels-like getters test for it.
     */
    public double tempC = Double.NaN;
    public double tempF = Double.NaN;
    public double dewPointC = Double.NaN;
    public double dewPointF = Double.NaN;
    public double humidityPct = Double.NaN;
    public double windChillF = Double.NaN;
    public double windChillC = Double.NaN;
    public double heatIndexF = Double.NaN;
    public double heatIndexC = Double.NaN;
    public double visibilityMi = Double.NaN;
    public double windDegrees = Double.NaN;
    public double windSpeedMph = Double.NaN;
    public double windGustMph = Double.NaN;
    /**
     * The default of 12 counts as daytime for the night checks.
     */
    public int localHour = 12;
    public Date observedAt;
    public String stationId = null;
    public List<WxPhenomenon> phenomena = new ArrayList<WxPhenomenon>();
    public List<SkyConditionText> cloudLayers = new ArrayList<SkyConditionText>();

    /**
     * Check order decides the icon when a summary matches several rules: "Light Snow Showers" hits
     * snow before rain, "Freezing Rain" hits ice before rain, and "Partly Cloudy" is tested before
     * the generic cloud rule. String.matches tests the whole string, which is why each keyword is
     * wrapped in .* on both sides.
     */
    private int iconForCondition(String summary) {
        if (summary == null || summary.isEmpty()) {
            return R.drawable.wx_none;
        }
        // Night means hours 19 to 23 and 0 to 5; hours 6 and 18 count as day.
        boolean isNight = (localHour > 18 || localHour < 6);
        if (summary.matches("(?i).*thunderstorm.*|.*funnel.*")) {
            // Lightning and/or wind.
            return R.drawable.wx_storm;
        } else if (summary.matches("(?i)(.*few clouds.*|.*partly cloudy.*)")) {
            // A few clouds or partly cloudy.
            return isNight ? R.drawable.wx_pcloudy_night : R.drawable.wx_pcloudy;
        } else if (summary.matches("(?i).*wintry mix.*")) {
            // Rain and snow mixed.
            return R.drawable.wx_mix;
        } else if (summary.matches("(?i)(.*snow.*|.*flurries.*|.*squall.*)")) {
            // Snow.
            return R.drawable.wx_snow;
        } else if (summary.matches("(?i)(.*ice.*|.*freezing rain.*|.*freezing drizzle.*|.*hail.*)")) {
            // Ice of some sort.
            return R.drawable.wx_ice;
        } else if (summary.matches("(?i)(.*rain.*|.*drizzle.*|.*shower.*)")) {
            // Some kind of rain or shower.
            return R.drawable.wx_rain;
        } else if (summary.matches("(?i)(.*cloud.*|.*overcast.*|.*fog.*|.*haze.*|.*mist.*|.*spray.*|.*smoke.*|.*obscured.*|.*dust.*|.*sand.*|.*volcanic.*)")) {
            // Lack of sunshine of some sort.
            return R.drawable.wx_cloudy;
        } else if (summary.matches("(?i)(.*clear.*|.*sunny.*)")) {
            // Sunny or clear.
            return isNight ? R.drawable.wx_clear : R.drawable.wx_sun;
        } else {
            return R.drawable.wx_none;
        }
    }

    /**
     * Heat index wins over wind chill when both are set; if neither is set this gives tempC, which
     * may itself be NaN.
     */
    public double getFeelsLikeC() {
        if (!Double.isNaN(heatIndexC)) {
            return heatIndexC;
        } else if (!Double.isNaN(windChillC)) {
            return windChillC;
        }
        return tempC;
    }

    public double getFeelsLikeF() {
        if (!Double.isNaN(heatIndexF)) {
            return heatIndexF;
        } else if (!Double.isNaN(windChillF)) {
            return windChillF;
        }
        return tempF;
    }

    public int getIconResource() {
        return iconForCondition(getConditionText());
    }

    /**
     * Takes the first source that has data: weather phenomena, then cloud layers, then "Clear" at
     * night or "Sunny" by day. Each phenomenon is joined to the previous one with ", ".
     */
    public String getConditionText() {
        String summary = null;
        boolean isNight = (localHour > 18 || localHour < 6);

        if (cachedSummary == null) {
            if (phenomena.size() > 0) {
                int i = 0;
                StringBuilder descBuf = new StringBuilder();
                for (WxPhenomenon p : phenomena) {
                    if (i > 0) {
                        descBuf.append(", ");
                    }
                    String part;
                    // Showers put the intensity, precipitation and descriptor in that order; for
                    // example "-", "RA", "SH" gives "Light Rain Showers".
                    if (p.rawDescriptor.equals("SH")) {
                        part = p.getIntensity();
                        if (part != null) {
                            descBuf.append(part);
                        }
                        part = p.getPrecipitation();
                        if (part != null) {
                            if (descBuf.length() > 0) {
                                descBuf.append(' ');
                            }
                            descBuf.append(part);
                        }
                        part = p.getDescriptor();
                        if (part != null) {
                            if (descBuf.length() > 0) {
                                descBuf.append(' ');
                            }
                            descBuf.append(part);
                        }
                    } else if (p.rawDescriptor.equals("TS")) {
                        part = p.getDescriptor();
                        if (part != null) {
                            if (descBuf.length() > 0) {
                                descBuf.append(' ');
                            }
                            descBuf.append(part);
                        }
                        part = p.getIntensity();
                        if (part == null) {
                            part = p.getPrecipitation();
                            if (part != null) {
                                descBuf.append(" and ");
                                descBuf.append(part);
                            }
                        } else {
                            descBuf.append(" and ");
                            descBuf.append(part);
                            part = p.getPrecipitation();
                            if (part != null) {
                                descBuf.append(' ');
                                descBuf.append(part);
                            }
                        }
                    } else {
                        // Other phenomena use intensity, descriptor, precipitation: "-", "FZ",
                        // "DZ" gives "Light Freezing Drizzle".
                        part = p.getIntensity();
                        if (part != null) {
                            descBuf.append(part);
                        }
                        part = p.getDescriptor();
                        if (part != null) {
                            if (descBuf.length() > 0) {
                                descBuf.append(' ');
                            }
                            descBuf.append(part);
                        }
                        part = p.getPrecipitation();
                        if (part != null) {
                            if (descBuf.length() > 0) {
                                descBuf.append(' ');
                            }
                            descBuf.append(part);
                        }
                    }
                    // Proximity, obscuration and other codes are appended after every kind of
                    // phenomenon, so "VC" adds "in the vicinity" at the end.
                    part = p.getProximity();
                    if (part != null) {
                        if (descBuf.length() > 0) {
                            descBuf.append(' ');
                        }
                        descBuf.append(part);
                    }
                    part = p.getObscuration();
                    if (part != null) {
                        if (descBuf.length() > 0) {
                            descBuf.append(' ');
                        }
                        descBuf.append(part);
                    }
                    part = p.getOther();
                    if (part != null) {
                        if (descBuf.length() > 0) {
                            descBuf.append(' ');
                        }
                        descBuf.append(part);
                    }
                    i++;
                }
                summary = descBuf.toString();
            } else if (cloudLayers.size() > 0) {
                // The last layer with a non-negative coverage wins, and each layer gets the night
                // flag before the description is read. If no layer qualifies, the first one is
                // used.
                SkyConditionText usePeriod = null;
                for (SkyConditionText p : cloudLayers) {
                    p.isNight = isNight;
                    if (p.coverage >= 0) {
                        usePeriod = p;
                    }
                }
                if (usePeriod == null) {
                    usePeriod = cloudLayers.get(0);
                }
                summary = usePeriod.getDescription();
            } else if (isNight) {
                summary = "Clear";
            } else {
                summary = "Sunny";
            }
            cachedSummary = summary;
        }
        return cachedSummary;
    }
}
