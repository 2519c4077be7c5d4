/*
 * Builds HTTPS requests from the configured server host, runs them through HttpGetTask or
 * HttpPostTask with one shared header map, and turns each JSON reply into model objects for the
 * single listener. Each callback casts the listener to the result type of its own method, and the
 * cast is unchecked, so an instance should only call methods whose result type matches the
 * listener it was built with. loadServerConfig fills AppConfig.serverHost and other settings that
 * later URLs and throttles read; until serverHost is set, most URLs contain the text null as host,
 * and getTimestamps returns without a request. Reports are written as a GeoJSON Feature from
 * static location and device fields, encrypted through Crypto and posted without a reply callback.
 * Parse failures are logged through AppLogger and usually reported to the listener as null.
 */
package com.draveno.android;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * T is the result type the listener expects from the one method it is used with, such as List of
 * WxAlert for getAlerts or String for getDrivingConditions.
 */
public class ApiClient<T> {

  /**
   * Built once in the constructor and passed to every task this client starts. Values read from
   * MainActivity, AppSettings and AppConfig are captured then, so later changes to them are not
   * sent.
   */
  HashMap<String, String> headers;

  /**
   * Set once in the constructor and shared by every callback this instance creates; it may be
   * null, in which case most callbacks still parse the reply and then drop the result.
   */
  ResultListener<T> listener;

  // -----------------------------------------------------------------------
  // Constructor
  // -----------------------------------------------------------------------

  public ApiClient(ResultListener<T> aListener) {
    listener = aListener;
    // Runs once per instance, so every request from this client reuses the same map and sees the
    // header values read at this point.
    initHeaders();
  }

  /**
   * Both the Referrer and the standard Referer spellings are put as separate keys with different
   * values; the map is handed as is to each task.
   */
  private void initHeaders() {
    headers = new HashMap<>();
    headers.put("Accept", "application/json");
    headers.put("Accept-Encoding", "gzip");
    headers.put("Referrer", "TSA");
    headers.put("Referer", MainActivity.referer);
    headers.put("Version", MainActivity.versionName);
    headers.put("App-client", AppSettings.installationId);
  }

  /**
   * Serialises the current fix from AlertStore plus device and network identifiers into one
   * GeoJSON Feature; rptType goes into properties.events and isMyDir into
   * properties.isMyDirection. On any exception it logs and returns whatever reached the byte
   * stream before the failure, which may be empty.
   */
  static String buildFeatureJson(String rptType, boolean isMyDir) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
      writer.beginObject();
      writer.name("type").value("Feature");
      writer.name("geometry");
      writer.beginObject();
      writer.name("type").value("Point");
      writer.name("coordinates");
      writer.beginArray();
      // GeoJSON order (longitude, latitude), truncated to 6 decimals
      writer.value(((long) (AlertStore.longitude * 1e6)) / 1e6);
      writer.value(((long) (AlertStore.latitude * 1e6)) / 1e6);
      writer.endArray();
      writer.endObject();
      writer.name("properties");
      writer.beginObject();
      writer.name("device_id").value(MainActivity.deviceId);
      writer.name("android_id").value(MainActivity.androidId);
      writer.name("speed").value(AlertStore.speed);
      writer.name("altitude").value(AlertStore.altitude);
      writer.name("bearing").value(AlertStore.bearing);
      writer.name("ts").value(AlertStore.fixTimeMs);
      writer.name("tagname").value(AppSettings.tagName);
      writer.name("wlan0Mac").value(AppConfig.wifiMacAddress);
      writer.name("eth0Mac").value(AppConfig.ethernetMacAddress);
      writer.name("IPv4").value(AppConfig.ipv4Address);
      writer.name("IPv6").value(AppConfig.ipv6Address);
      writer.name("events").value(rptType);
      writer.name("isMyDirection").value(isMyDir);
      writer.endObject();
      writer.endObject();
      // Closing flushes the OutputStreamWriter into out; without it the buffered JSON would not
      // reach the byte array and the returned string could be empty or cut short.
      writer.close();
    } catch (Exception e) {
      AppLogger.logEvent("GetJson : " + e.getMessage());
    }

    // Decodes the bytes with the platform default charset, which on Android is UTF-8 and so
    // matches the writer above.
    return out.toString();
  }

  // -----------------------------------------------------------------------
  // HTTP API Methods
  // -----------------------------------------------------------------------

  public void sendUserIncidentFlag(String confirmId, boolean isFlagged)
  {
    try {
      // The flag travels as a path segment, the literal true or false, while the confirm id is
      // sent as the raw request body.
      String url = String.format(Locale.US, "https://user.%s/api2/userincident/%s",
              AppConfig.serverHost, isFlagged ? "true" : "false");
      // The null callback means no reply is parsed and the listener is never told whether this
      // post succeeded.
      new HttpPostTask(null, headers, confirmId.getBytes()).execute(url);
    } catch (Exception e) {
      AppLogger.logEvent("SubmitUserInput : " + e.toString());
    }
  }

  /**
   * Fetches the alerts for one point; %f with Locale.US always prints six decimals with a dot, so
   * 47.6062 becomes 47.606200 in the path.
   */
  public void getAlerts(final double lat, final double lon) {
    String url = String.format(Locale.US, "https://alerts.%s/api2/alerts/lat/%f/lon/%f",
            AppConfig.serverHost, lat, lon);
    new HttpGetTask(new DataCallback() {
      @Override
      @SuppressWarnings("unchecked")
      public void onDataReceived(byte[] data) {
        try {
          Vector<WxAlert> result = new Vector<>();
          JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
          reader.beginArray();
          while (reader.hasNext()) {
            reader.beginObject();
            WxAlert alert = new WxAlert();
            while (reader.hasNext()) {
              String name = reader.nextName();
              // Keys are matched case-insensitively. effective and expires are read and thrown
              // away; if either holds JSON null, nextString throws and the whole list is reported
              // as null. In fullDesc each newline followed by an asterisk gets an extra newline,
              // so "A\n* B" becomes "A\n\n* B".
              if (name.equalsIgnoreCase("areaDesc"))
                alert.area = reader.nextString();
              else if (name.equalsIgnoreCase("effective") || name.equalsIgnoreCase("expires"))
                reader.nextString();
              else if (name.equalsIgnoreCase("fullDesc"))
                alert.bulletin = reader.nextString().replaceAll("(\n\\*)", "\n\n*");
              else if (name.equalsIgnoreCase("instruction"))
                alert.instruction = reader.nextString();
              else if (name.equalsIgnoreCase("title"))
                alert.title = reader.nextString();
              else if (name.equalsIgnoreCase("type"))
                alert.type = reader.nextString();
              else {
                // skipValue consumes the whole unknown value, nested objects and arrays included,
                // which keeps the reader aligned on the next name.
                reader.skipValue();
              }
            }
            reader.endObject();
            // The alert is added even when none of its fields were recognised, leaving those
            // fields at their defaults.
            result.add(alert);
          }
          reader.endArray();
          reader.close();
          if (listener != null) {
            ((ResultListener<List<WxAlert>>)listener).onResult(result);
          }
        } catch (Exception e) {
          // Any failure discards the alerts parsed so far; the listener gets null, never a partial
          // list.
          AppLogger.logEvent("GetAlerts : " + e.toString());
          if (listener != null) {
            ((ResultListener<List<WxAlert>>)listener).onResult(null);
          }
        }
      }
    }, headers).execute(url);
  }

  public void getDrivingConditions(final double lat, final double lon) {
    String url = String.format(Locale.US, "https://tiles.%s/api2/drvcnd/%f/%f",
            AppConfig.serverHost, lat, lon);
    new HttpGetTask(new DataCallback() {
      @Override
      @SuppressWarnings("unchecked")
      public void onDataReceived(byte[] data) {
        try {
          // The body is handled as text rather than parsed JSON; every double quote is removed, so
          // a JSON string body "Icy" with its quotes arrives as Icy.
          String result = new String(data, "UTF-8").replace("\"", "");
          if (listener != null) {
            ((ResultListener<String>)listener).onResult(result);
          }
        } catch (Exception e) {
          AppLogger.logEvent("GetDrivingConditions : " + e.toString());
          if (listener != null) {
            ((ResultListener<String>)listener).onResult(null);
          }
        }
      }
    }, headers).execute(url);
  }

  public void getObservation(final double lat, final double lon) {
    String url = String.format(Locale.US, "https://metars.%s/api2/metars/%f/%f",
            AppConfig.serverHost, lat, lon);
    new HttpGetTask(new DataCallback() {
      @Override
      @SuppressWarnings("unchecked")
      public void onDataReceived(byte[] data) {
        try {
          WeatherObservation result = null;
          // A body that is exactly the text null skips parsing and reports a null observation as a
          // normal result, with no log entry.
          if (!new String(data, "UTF-8").equals("null")) {
            JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
            reader.beginObject();
            result = new WeatherObservation();
            while (reader.hasNext()) {
              // This switch matches keys exactly and case-sensitively, unlike the equalsIgnoreCase
              // checks in the other parsers, so clouds_array needs Condition with a capital C.
              switch (reader.nextName()) {
                case "wind_degrees":
                  // For each nullable scalar, peek decides: JSON null is consumed with nextNull
                  // and the field keeps its default, anything else is read. nextString also
                  // returns numbers as text, so both 270 and "270" parse here.
                  if (reader.peek() != JsonToken.NULL) result.windDegrees = Double.parseDouble(reader.nextString());
                  else reader.nextNull();
                  break;
                case "wind_gust_mph":
                  if (reader.peek() != JsonToken.NULL) result.windGustMph = Double.parseDouble(reader.nextString());
                  else reader.nextNull();
                  break;
                case "wind_mph":
                  // nextDouble accepts a number or a numeric string; a non-numeric string throws
                  // and the whole observation becomes null.
                  if (reader.peek() != JsonToken.NULL) result.windSpeedMph = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "visibility_mi":
                  if (reader.peek() != JsonToken.NULL) result.visibilityMi = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "weather_array":
                  // A JSON null here instead of an array makes beginArray throw, so the listener
                  // gets null for the whole observation.
                  reader.beginArray();
                  while (reader.hasNext()) {
                    reader.beginObject();
                    WxPhenomenon wx = new WxPhenomenon();
                    while (reader.hasNext()) {
                      switch (reader.nextName()) {
                        case "intensity":
                          wx.rawIntensity = reader.nextString();
                          break;
                        case "proximity":
                          wx.rawProximity = reader.nextString();
                          break;
                        case "precipitation":
                          wx.rawPrecipitation = reader.nextString();
                          break;
                        case "obscuration":
                          wx.rawObscuration = reader.nextString();
                          break;
                        case "other":
                          wx.rawOther = reader.nextString();
                          break;
                        case "descriptor":
                          wx.rawDescriptor = reader.nextString();
                          break;
                        case "b_no_data":
                          // b_no_data marks a placeholder entry; it is read into the object so the
                          // check after the inner loop can drop it.
                          wx.noData = reader.nextBoolean();
                          break;
                        default:
                          reader.skipValue();
                          break;
                      }
                    }
                    // Entries flagged noData are read to the end but not kept, so phenomena holds
                    // only real reports and may end up empty.
                    if (!wx.noData) {
                      result.phenomena.add(wx);
                    }
                    reader.endObject();
                  }
                  reader.endArray();
                  break;
                case "clouds_array":
                  reader.beginArray();
                  while (reader.hasNext()) {
                    reader.beginObject();
                    SkyConditionText sc = new SkyConditionText();
                    String key;
                    while (reader.hasNext()) {
                      key = reader.nextName();
                      switch (key) {
                        case "coverage":
                          // nextInt throws on a fractional value such as 2.5, which fails the
                          // whole observation.
                          sc.coverage = reader.nextInt();
                          break;
                        case "Condition":
                          sc.skyCode = reader.nextString();
                          break;
                        case "b_no_data":
                          sc.noData = reader.nextBoolean();
                          break;
                        default:
                          reader.skipValue();
                          break;
                      }
                    }
                    if (!sc.noData) {
                      result.cloudLayers.add(sc);
                    }
                    reader.endObject();
                  }
                  reader.endArray();
                  break;
                case "observation_time":
                  if (!(reader.peek() == JsonToken.NULL)) {
                    // The pattern quotes Z as a literal, so it carries no zone; setting UTC on the
                    // formatter is what makes the parsed time UTC instead of device local time.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // A string that does not fit the pattern throws ParseException, caught below,
                    // so the listener gets null.
                    result.observedAt = dateFormat.parse(reader.nextString());
                  } else {
                    reader.nextNull();
                  }
                  break;
                case "heat_index_c":
                  if (reader.peek() != JsonToken.NULL) result.heatIndexC = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "heat_index_f":
                  if (reader.peek() != JsonToken.NULL) result.heatIndexF = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "dewpoint_c":
                  if (reader.peek() != JsonToken.NULL) result.dewPointC = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "dewpoint_f":
                  if (reader.peek() != JsonToken.NULL) result.dewPointF = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "CurrentLocalHour":
                  // Read with nextInt, so the hour must be a whole number in the JSON.
                  if (reader.peek() != JsonToken.NULL) result.localHour = reader.nextInt();
                  else reader.nextNull();
                  break;
                case "temp_c":
                  if (reader.peek() != JsonToken.NULL) result.tempC = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "temp_f":
                  if (reader.peek() != JsonToken.NULL) result.tempF = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "windchill_c":
                  if (!(reader.peek() == JsonToken.NULL)) {
                    result.windChillC = reader.nextDouble();
                  } else {
                    reader.nextNull();
                  }
                  break;
                case "windchill_f":
                  if (reader.peek() != JsonToken.NULL) result.windChillF = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "relative_humidity":
                  if (reader.peek() != JsonToken.NULL) result.humidityPct = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "latitude":
                  if (reader.peek() != JsonToken.NULL) result.latitude = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "longitude":
                  if (reader.peek() != JsonToken.NULL) result.longitude = reader.nextDouble();
                  else reader.nextNull();
                  break;
                case "station_id":
                  if (reader.peek() != JsonToken.NULL) result.stationId = reader.nextString();
                  else reader.nextNull();
                  break;
                default:
                  reader.skipValue();
                  break;
              }
            }
            // endObject checks that every name in the object was consumed; a switch case that
            // forgot to read its value would surface here as an exception.
            reader.endObject();
            reader.close();
          }
          // result is null here only when the body was the text null; otherwise it is the filled
          // observation.
          if (listener != null) {
            ((ResultListener<WeatherObservation>)listener).onResult(result);
          }
        } catch (Exception e) {
          AppLogger.logEvent("GetObservation : " + e.toString());
          if (listener != null) {
            ((ResultListener<WeatherObservation>)listener).onResult(null);
          }
        }
      }
    }, headers).execute(url);
  }

  /**
   * Lists the timestamps for one layer and passes on at most count of them, in server order.
   * Unlike the other methods this path uses api rather than api2, and a null serverHost returns
   * before any request, so the listener is not called then.
   */
  public void getTimestamps(String layerName, final int count) {
    if (AppConfig.serverHost == null) return;
    String url = String.format(Locale.US, "https://tiles.%s/api/layers/%s",
            AppConfig.serverHost, layerName);
    new HttpGetTask(new DataCallback() {
      @Override
      @SuppressWarnings("unchecked")
      public void onDataReceived(byte[] data) {
        String[] result = null;
        try {
          JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
          // The capacity of 15 is only a starting size; the list grows to hold however many
          // strings the reply has.
          List<String> token = new ArrayList<>(15);
          reader.beginArray();
          while (reader.hasNext()) {
            token.add(reader.nextString());
          }
          reader.endArray();
          reader.close();
          // Clamps count to the list size: count 5 with 12 timestamps keeps the first 5, count 20
          // with 12 keeps all 12. A negative count throws on array creation and is logged.
          int index = count;
          if (token.size() <= index) {
            index = token.size();
          }
          result = new String[index];
          for (int j = 0; j < index; ++j) {
            result[j] = token.get(j);
          }
        } catch (Exception e) {
          AppLogger.logEvent("GetTimestamps : " + e.toString());
        }
        // Unlike the other callbacks, an empty array or a failure leaves the listener uncalled
        // rather than passing null, so callers waiting on it get no signal.
        if (result != null && result.length > 0)
          ((ResultListener<String[]>)listener).onResult(result);
      }
    }, headers).execute(url);
  }

  /**
   * The box is sent as north, west, south, east in the same order as the parameters, with the mask
   * in decimal, so a mask of 5 ends the path with /5.
   */
  public void getUserEvents(final double northLat, final double westLng, final double southLat, final double eastLng, final long eventTypes) {
    // A zero event-type mask means no request is made at all.
    if (eventTypes == 0) return;
    String url = String.format(Locale.US, "https://user.%s/api2/userincidents/%f/%f/%f/%f/%d",
            AppConfig.serverHost, northLat, westLng, southLat, eastLng, eventTypes);
    new HttpGetTask(new DataCallback() {
      @Override
      @SuppressWarnings("unchecked")
      public void onDataReceived(byte[] data) {
        // An empty or missing body is reported as null, so callers release their refresh lock.
        if (data == null || data.length == 0) {
          if (listener != null) ((ResultListener<List<TrafficEvent>>)listener).onResult(null);
          return;
        }
        try {
          Vector<TrafficEvent> result = new Vector<>();
          JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
          reader.beginArray();
          while (reader.hasNext()) {
            reader.beginObject();
            TrafficEvent trafficItem = new TrafficEvent();
            while (reader.hasNext()) {
              String name = reader.nextName();
              // Keys are matched case-insensitively; score is stored as confirmCount and
              // isMyDirection as sameDirection. Unknown keys are skipped, and every object becomes
              // an event even if fields are missing.
              if (name.equalsIgnoreCase("ts"))
                trafficItem.timestamp = reader.nextLong();
              else if (name.equalsIgnoreCase("lat"))
                trafficItem.latitude =reader.nextDouble();
              else if (name.equalsIgnoreCase("lng"))
                trafficItem.longitude = reader.nextDouble();
              else if (name.equalsIgnoreCase("events"))
                trafficItem.items = reader.nextString();
              else if (name.equalsIgnoreCase("speed"))
                trafficItem.speed = reader.nextDouble();
              else if (name.equalsIgnoreCase("bearing"))
                trafficItem.bearing = reader.nextDouble();
              else if (name.equalsIgnoreCase("tagname"))
                trafficItem.tagName = reader.nextString();
              else if (name.equalsIgnoreCase("score")) {
                trafficItem.confirmCount = reader.nextInt();
              } else if (name.equalsIgnoreCase("key")) {
                trafficItem.key = reader.nextString();
              } else if (name.equalsIgnoreCase("isMyDirection"))
                  trafficItem.sameDirection = reader.nextBoolean();
              else {
                reader.skipValue();
              }
            }
            reader.endObject();
            result.add(trafficItem);
          }
          reader.endArray();
          reader.close();
          if (listener != null) {
            ((ResultListener<List<TrafficEvent>>)listener).onResult(result);
          }
        } catch (Exception e) {
          AppLogger.logEvent("GetUserEvents : " + e.toString());
          if (listener != null) {
            ((ResultListener<List<TrafficEvent>>)listener).onResult(null);
          }
        }
      }
    }, headers).execute(url);
  }

  /**
   * Its host is fixed in the code rather than taken from AppConfig.serverHost, because this reply
   * is what sets that host; the installation id picks the settings returned.
   */
  public void loadServerConfig() {
    String url = "https://config.trafficdata.example/appid/" + AppSettings.installationId;
    new HttpGetTask(new DataCallback() {
      @Override
      @SuppressWarnings("unchecked")
      public void onDataReceived(byte[] data) {
        // A failed request reports nothing: the start-up timer asks again.
        if (data == null) return;
        try {
          JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
          reader.beginObject();
          while (reader.hasNext()) {
            String name = reader.nextName();
            // Each recognised value is written straight into static AppConfig fields as it is
            // read, so if parsing fails midway the settings already read stay applied and the rest
            // keep their old values. The key and IV arrive as Base64 and are stored as decoded
            // bytes.
            if (name.equalsIgnoreCase("ServerUrl"))
              AppConfig.serverHost = reader.nextString();
            else if (name.equalsIgnoreCase("EncryptKey"))
              AppConfig.aesKey = Base64.decode(reader.nextString(), Base64.DEFAULT);
            else if (name.equalsIgnoreCase("EncryptIV"))
              AppConfig.aesIv = Base64.decode(reader.nextString(), Base64.DEFAULT);
            else if (name.equalsIgnoreCase("EnableAds"))
              AppConfig.adsEnabled = reader.nextBoolean();
            else if (name.equalsIgnoreCase("EnableMapAd"))
              AppConfig.mapAdEnabled = reader.nextBoolean();
            else if (name.equalsIgnoreCase("EnableFragmentAds"))
              AppConfig.fragmentAdsEnabled = reader.nextBoolean();
            else if (name.equalsIgnoreCase("TimestampUpdateFrequencySeconds"))
              AppConfig.timestampUpdateSeconds = reader.nextInt();
            else if (name.equalsIgnoreCase("UserEventsLookBackMinutes"))
              AppConfig.userEventsLookBackMinutes = reader.nextInt();
            else if (name.equalsIgnoreCase("UserEventsThrottleSeconds"))
              AppConfig.userEventsThrottleSeconds = reader.nextInt();
            else if (name.equalsIgnoreCase("UserEventsMinDistanceMeters"))
              AppConfig.userEventsMinDistanceMeters = reader.nextInt();
            else if (name.equalsIgnoreCase("AlertsThrottleSeconds"))
              AppConfig.alertsThrottleSeconds = reader.nextInt();
            else if (name.equalsIgnoreCase("AlertsMinDistanceMeters"))
              AppConfig.alertsMinDistanceMeters = reader.nextInt();
            else if (name.equalsIgnoreCase("EnableBingEvents"))
              AppConfig.bingEventsEnabled = reader.nextBoolean();
            else if (name.equalsIgnoreCase("EnableLogEntries"))
              AppConfig.logEntriesEnabled = reader.nextBoolean();
            else {
              reader.skipValue();
            }
          }
          reader.endObject();
          reader.close();
        } catch (Exception ex) { AppLogger.log("LoadServerConfig : " + ex.toString()); }
        // The listener is always called with null once a body arrived, whether parsing worked or
        // not; it is only a completion signal, and results are read from AppConfig.
        if (listener != null) {
          ((ResultListener<Object>)listener).onResult(null);
        }
      }
    }, headers).execute(url);
  }

  /**
   * Nothing is sent when rptType is null or empty; otherwise rptId goes into the path and the
   * encrypted feature JSON is the body.
   */
  public void submitUserInput(String rptId, String rptType, boolean isMyDirection) {
    try {
      if (rptType != null && rptType.length() > 0) {
        String url = String.format(Locale.US, "https://user.%s/api2/userinput/%s",
                AppConfig.serverHost, rptId);
        // buildFeatureJson reads the AlertStore fix at this moment, so the report carries the
        // position current when submitted, not when the event was seen.
        byte[] encrypted = Crypto.encrypt(buildFeatureJson(rptType, isMyDirection));
        new HttpPostTask(null, headers, encrypted).execute(url);
      }
    } catch (Exception e) {
      AppLogger.logEvent("SubmitUserInput : " + e.toString());
    }
  }

  public void getBingUserEvents(final double northLat, final double westLng, final double southLat, final double eastLng) {
    // The path order differs from the parameter order: south, west, north, east, then the type
    // list from AppSettings as text. A call with north 48, west -123, south 47, east -122 gives
    // /47.000000/-123.000000/48.000000/-122.000000/ before the types.
    String url = String.format(Locale.US, "https://user.trafficdata.example/api2/bingincidents/%f/%f/%f/%f/%s",
            southLat, westLng, northLat, eastLng, AppSettings.bingEventTypes);
    new HttpGetTask(new DataCallback() {
      @Override
      @SuppressWarnings("unchecked")
      public void onDataReceived(byte[] data) {
        // Empty or missing data is reported as null, so callers release their refresh lock.
        if (data == null || data.length == 0) {
          if (listener != null) ((ResultListener<List<MapEvent>>)listener).onResult(null);
          return;
        }
        try {
          Vector<MapEvent> result = new Vector<>();
          JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
          reader.beginArray();
          while (reader.hasNext()) {
            reader.beginObject();
            MapEvent incident = new MapEvent();
            while (reader.hasNext()) {
              // start and end values have every non-digit character stripped and the rest parsed
              // as epoch milliseconds, so /Date(123456)/ becomes 123456 ms; a string with no
              // digits makes parseLong throw and fails the whole list.
              String name = reader.nextName();
              if (name.equalsIgnoreCase("point")) {
                reader.beginObject();
                while (reader.hasNext()) {
                  // Inside point only coordinates is read; other names are skipped. The first
                  // element is stored as latitude and the second as longitude.
                  if (reader.nextName().equalsIgnoreCase("coordinates")) {
                    reader.beginArray();
                    // The hasNext checks let an empty or one-element array pass, leaving the
                    // missing coordinates at their defaults; a third element would make endArray
                    // throw.
                    if (reader.hasNext())
                      incident.latitude = reader.nextDouble();
                    if (reader.hasNext())
                      incident.longitude = reader.nextDouble();
                    reader.endArray();
                  }
                  else
                    reader.skipValue();
                }
                reader.endObject();
              }
              else if (name.equalsIgnoreCase("type"))
                incident.reportType = reader.nextInt();
              else if (name.equalsIgnoreCase("severity"))
                incident.severity = reader.nextInt();
              else if (name.equalsIgnoreCase("description"))
                incident.description = reader.nextString();
              else if (name.equalsIgnoreCase("lane"))
                incident.lane = reader.nextString();
              else if (name.equalsIgnoreCase("roadClosed"))
                incident.roadClosed = reader.nextBoolean();
              else if (name.equalsIgnoreCase("start"))
                incident.startTime = new Date(Long.parseLong(reader.nextString().replaceAll("[^\\d]", "")));
              else if (name.equalsIgnoreCase("end"))
                incident.endTime = new Date(Long.parseLong(reader.nextString().replaceAll("[^\\d]", "")));
              else {
                reader.skipValue();
              }
            }
            reader.endObject();
            // Every object is added even without a point, so its coordinates then keep their
            // default values.
            result.add(incident);
          }
          reader.endArray();
          reader.close();
          if (listener != null) {
            ((ResultListener<List<MapEvent>>)listener).onResult(result);
          }
        } catch (Exception e) {
          AppLogger.logEvent("GetBingUserEvents : " + e.toString());
          if (listener != null) {
            ((ResultListener<List<MapEvent>>)listener).onResult(null);
          }
        }
      }
    }, headers).execute(url);
  }
}
