package pexit.board;

import static org.junit.Assert.assertEquals;

import java.awt.Point;

import org.junit.Test;

/**
 * A freehand stroke keeps its points as byte-sized steps (the form it is sent and saved in); read
 * back, the steps lead to the points drawn.
 */
public class StrokeTest {
  @Test
  public void aLongMoveIsReadBackWhereThePointerWent() {
    Stroke stroke = new Stroke();
    stroke.addPoint(new Point(0, 0));
    // A move of 380 is more than one byte holds, so it is kept as several steps that must add back
    // up to 380.
    stroke.addPoint(new Point(380, 0));
    stroke.startGet();
    Point point, last = null;
    // getPoint gives null once the steps run out. Only the last point is checked.
    while ((point = stroke.getPoint(0)) != null)
      last = point;
    assertEquals(new Point(380, 0), last);
  }
}
