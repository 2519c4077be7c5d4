/*
 * Plain holder for one map event: its type, severity, position, time window, description, lane and
 * closure details, plus the map marker drawn for it.
 */
package com.draveno.android;

import java.util.Date;

public class MapEvent {
    int reportType;
    int severity;
    double latitude;
    double longitude;
    Date startTime;
    Date endTime;
    String description;
    String lane;
    boolean roadClosed;
    com.google.android.gms.maps.model.Marker marker;
}
