/*
 * Mutable record of one traffic event's identity, position, heading, speed, confirmations and map
 * marker.
 */
package com.draveno.android;

public class TrafficEvent {
  public String tagName;
  public String key;
  public String items;
  public long timestamp;
  public int confirmCount;
  public double speed;
  public double latitude;
  public double longitude;
  public double bearing;
  public com.google.android.gms.maps.model.Marker marker;
  public boolean sameDirection = true;
}
