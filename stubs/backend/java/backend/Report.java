// Stand-in for the app's own server, for tests and the start command: one stored user report.
package backend;

import org.robolectric.annotation.internal.DoNotInstrument;

/** A user report as the server keeps it; ts in ms, events a comma list as sent, score = confirms - dismissals. */
@DoNotInstrument
public final class Report implements Cloneable {
  public String key, tagName, events;
  public double lat, lng, speed, altitude, bearing;
  public long ts;
  public boolean isMyDirection;
  public int score;

  Report copy() {
    try {
      return (Report) clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  /** The object the userincidents list holds. */
  @Override
  public String toString() {
    return Answers.obj("ts", ts, "lat", lat, "lng", lng, "events", events, "speed", speed, "bearing", bearing,
        "tagname", tagName == null ? "" : tagName, "score", score, "key", key, "isMyDirection", isMyDirection)
        .toString();
  }
}
