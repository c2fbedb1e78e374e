/*
 * Shows a modal dialog that lets the user pick a date from a month grid, a time of day in a text
 * field, or both, and returns the choice as epoch milliseconds. The static askDate call builds the
 * dialog and blocks in setVisible until it hides, then reads the result from the static selected
 * field, which the handlers rewrite. One shared Calendar is repointed at selected or another date
 * by most helpers, so each sets it before reading. Roller buttons and a repeat timer call roll, a
 * grid click sets the day and ends the dialog on the next paint, and addNotify lays out every
 * component once font metrics are known.
 */
package pexit.util;

import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class AskDate extends JDialog {
  /**
   * Field last rolled by the repeat timer, or -1; mouseReleased skips its own roll when this
   * matches, so a held button does not roll once more on release.
   */
  int lastPiece = -1;
  /**
   * Cached Calendar field under the caret in timeField, or -1 to recompute; focus gain clears it.
   */
  private int timePiece = -1;
  
  private int fw;  // Font Width in pixels
  private int fh;  // Font Height in pixels
  /**
   * Set in addNotify; paint and the click handler both measure cells from this origin.
   */
  private int ox;  // X and Y offset of calendar grid
  private int oy;

  /**
   * Side of one grid cell in pixels, 1.5 times the font height, e.g. fh 16 gives 24.
   */
  private int size;

  private boolean showDate;
  private boolean showTime;

  /**
   * A grid click sets this; the next paint then hides the dialog, which releases the blocked
   * askDate.
   */
  private boolean done;  // Set when finished
  private Color startColor = Color.cyan;
  private Color selectedColor = Color.yellow;
  /**
   * Initial date, painted in startColor and restored by the reset button.
   */
  private Date start;
  /**
   * Static, so askDate can read it after the dialog has hidden.
   */
  static Date selected;

  private DateFormat monthFormat = new SimpleDateFormat("MMMM");
  private DateFormat timeFormat = new SimpleDateFormat("h:mm a");

  private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
  /**
   * Working calendar shared by all helpers; each call repositions it with setTime before reading
   * fields.
   */
  private Calendar calendar = dateFormat.getCalendar();

  /**
   * February holds 28 here; daysInMonth returns 29 for it in leap years.
   */
  private static final int[] DAYS_IN_MONTH =
      {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
  private static final String[] DAY_NAMES =
      {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};

  ButtonPlus resetButton;
  ButtonPlus prevMonthButton;
  ButtonPlus nextMonthButton;
  ButtonPlus nextYearButton;
  ButtonPlus prevYearButton;
  ButtonPlus prevTimeButton;
  ButtonPlus nextTimeButton;
  ButtonPlus closeButton;
  JLabel monthLabel;
  JLabel yearLabel;
  JTextField timeField;

  public AskDateButtonTimer buttonTimer;

  /**
   * Blocks until the modal dialog hides; closing the window sets the returned value to
   * Long.MIN_VALUE.
   */
  public static long askDate(Frame parent, String title, long time,
      String timeZoneID, boolean showDate, boolean showTime) {
    AskDate askDate =
        new AskDate(parent, title, time, timeZoneID, showDate, showTime);
    askDate.setVisible(true);
    return selected.getTime();
  }

  public AskDate(Frame parent, String title, long time, String timeZoneID,
      boolean showDate, boolean showTime) {
    // The modal flag makes setVisible(true) block the caller; a null parent gets a new JFrame as
    // owner.
    super(parent == null ? new JFrame() : parent, title, true);
    Rectangle pb = null;
    if (parent != null) {
      setBackground(parent.getBackground());
      setForeground(parent.getForeground());
      pb = parent.getBounds();
    }

    // Center window
    if (parent == null || pb.width < 100 || pb.height < 100) {
      // No parent, or one smaller than 100 pixels a side: centre on the whole screen instead.
      pb = new Rectangle(new Point(0, 0), this.getToolkit().getScreenSize());
    }
    // Offset by half the leftover space using the initial 206x286 size, e.g. a 1000-wide area at x
    // 0 gives x 397.
    pb.x += (pb.width - 206) / 2;
    pb.y += (pb.height - 286) / 2;
    setLocation(pb.x, pb.y);

    start = new Date(time);
    this.showDate = showDate;
    this.showTime = showTime;

    Container contentPane = getContentPane();
    // With no layout manager every component is placed by setBounds; addNotify later replaces
    // these starting bounds.
    contentPane.setLayout(null);

    this.setVisible(false);
    this.setSize(206, 286);
    resetButton = new ButtonPlus();
    resetButton.setBounds(84, 36, 36, 24);
    resetButton.setBackground(new Color(0xC0C0C0));
    contentPane.add(resetButton);
    resetButton.setDrawing(41);

    if (showDate) {
      prevMonthButton = new ButtonPlus();
      prevMonthButton.setBounds(48, 36, 24, 24);
      prevMonthButton.setBackground(new Color(0xC0C0C0));
      contentPane.add(prevMonthButton);

      nextMonthButton = new ButtonPlus();
      nextMonthButton.setBounds(132, 36, 24, 24);
      nextMonthButton.setBackground(new Color(0xC0C0C0));
      contentPane.add(nextMonthButton);

      nextYearButton = new ButtonPlus();
      nextYearButton.setBounds(168, 36, 24, 24);
      nextYearButton.setBackground(new Color(0xC0C0C0));
      contentPane.add(nextYearButton);

      prevYearButton = new ButtonPlus();
      prevYearButton.setBounds(12, 36, 24, 24);
      prevYearButton.setBackground(new Color(0xC0C0C0));
      contentPane.add(prevYearButton);

      monthLabel = new JLabel("", SwingConstants.CENTER);
      monthLabel.setBounds(12, 72, 180, 20);
      contentPane.add(monthLabel);

      yearLabel = new JLabel("", SwingConstants.LEFT);
      yearLabel.setBounds(12, 72, 180, 20);
      contentPane.add(yearLabel);

      nextMonthButton.setDrawing(32);
      prevMonthButton.setDrawing(33);
      nextYearButton.setDrawing(32);
      prevYearButton.setDrawing(33);

      // Each arrow gets a roller bound to one Calendar field and one direction.
      nextMonthButton.addMouseListener(new AskDateRoller(this,
          Calendar.MONTH, true));
      prevMonthButton.addMouseListener(new AskDateRoller(this,
          Calendar.MONTH, false));
      nextYearButton.addMouseListener(new AskDateRoller(this,
          Calendar.YEAR, true));
      prevYearButton.addMouseListener(new AskDateRoller(this,
          Calendar.YEAR, false));
    }

    if (showTime) {
      // Only in time-only mode, since without a grid no click can end the dialog.
      if (!showDate) {
        closeButton = new ButtonPlus();
        closeButton.setBounds(168, 252, 24, 24);
        closeButton.setBackground(new Color(0xC0C0C0));
        contentPane.add(closeButton);
        closeButton.setDrawing(53);
        closeButton.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent event) {
                AskDate.this.setVisible(false);
              }
            });
      }
      prevTimeButton = new ButtonPlus();
      prevTimeButton.setBounds(168, 36, 24, 24);
      prevTimeButton.setBackground(new Color(0xC0C0C0));
      contentPane.add(prevTimeButton);

      nextTimeButton = new ButtonPlus();
      nextTimeButton.setBounds(168, 36, 24, 24);
      nextTimeButton.setBackground(new Color(0xC0C0C0));
      contentPane.add(nextTimeButton);

      timeField = new JTextField(2);
      timeField.setBounds(12, 72, 180, 26);
      contentPane.add(timeField);

      nextTimeButton.setDrawing(32);
      prevTimeButton.setDrawing(33);
      // HOUR_OF_DAY here only marks a time button; the roller swaps in the field under the caret.
      nextTimeButton.addMouseListener(new AskDateRoller(this,
          Calendar.HOUR_OF_DAY, true));
      prevTimeButton.addMouseListener(new AskDateRoller(this,
          Calendar.HOUR_OF_DAY, false));

      timeField.addFocusListener(new FocusListener() {
                    // Clears the cache so the next roll rereads the caret position.
                    public void focusGained(FocusEvent ev) { timePiece = -1; }
                    public void focusLost(FocusEvent ev) {
                      // Caches the field under the caret as focus leaves, so a following roll uses
                      // it.
                      timePiece();
                      String s = timeField.getText();
                      // Starts from selected so only the hour and minute change, not the date.
                      calendar.setTime(selected);
                      try {
                        timeFormat.parse(s);
                        Calendar cal = timeFormat.getCalendar();
                        // After parse the format's calendar holds the typed time, and HOUR_OF_DAY
                        // folds in AM/PM, e.g. "3:05 PM" gives 15; unparsable text is ignored and
                        // the field is rewritten from selected.
                        int rt = cal.get(Calendar.HOUR_OF_DAY);
                        calendar.set(Calendar.HOUR_OF_DAY, rt);
                        rt = cal.get(Calendar.MINUTE);
                        calendar.set(Calendar.MINUTE, rt);
                        selected = calendar.getTime();
                      } catch (Exception e) {
                      }
                      timeField.setText(timeFormat.format(selected));
                    }
                  });
    }

    resetButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent event) {
            // Returns to start's month, year and time while keeping the current day-of-month,
            // clamped by setSelected.
            setSelected(start);
          }
        });

    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent ev) {
          // Long.MIN_VALUE marks a cancelled dialog for askDate's caller.
          selected.setTime(Long.MIN_VALUE);
          AskDate.this.setVisible(false);
        }
      });

    addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent event) {
          // Translate the click into grid coordinates.
          int x = event.getX() - ox;
          int y = event.getY() - oy;
          if (x >= 0 && x <= 7 * size && y >= 0 && y <= 7 * size) {
            int offset = firstWeekday();
            int days = daysInMonth();
            // Cell index minus leading blanks gives a zero-based day, e.g. offset 3, column 5, row
            // 0 gives 2, which is day 3.
            int ct = x / size + (y / size) * 7 - offset;
            if (ct >= 0 && ct < days) {
              // firstWeekday has just left calendar on selected's month, so only the day changes.
              calendar.set(Calendar.DATE, ct + 1);
              selected = calendar.getTime();
              done = true;
              AskDate.this.repaint();
            }
          }
        }
      });

    // Set on both the working calendar and the time format so hours show and parse in that zone.
    if (timeZoneID != null) {
      TimeZone tz = TimeZone.getTimeZone(timeZoneID);
      calendar.setTimeZone(tz);
      timeFormat.getCalendar().setTimeZone(tz);
    }
    // selected must be non-null before setSelected reads its day.
    selected = start;
    this.setSelected(start);
  }

  /**
   * Scans the text up to the caret: a colon moves to MINUTE, a later space to AM_PM, e.g. caret
   * after "3:0" in "3:05 PM" gives MINUTE and after "3:05 P" gives AM_PM; the result stays cached
   * until focus is regained.
   */
  int timePiece() {
    if (timePiece != -1) return timePiece;

    timePiece = Calendar.HOUR_OF_DAY;
    int caretPos = timeField.getCaretPosition();
    String s = timeField.getText();
    for (int i = 0; i < caretPos; i++) {
      switch (s.charAt(i)) {
      case ':':
        timePiece = Calendar.MINUTE;
        break;
      case ' ':
        if (timePiece == Calendar.MINUTE) {
          timePiece = Calendar.AM_PM;
        }
        break;
      }
    }
    return timePiece;
  }

  /**
   * Runs once the native peer exists so font metrics are real, then sizes the grid from the font
   * and rebuilds every bound and the window size.
   */
  public void addNotify() {
    super.addNotify();

    FontMetrics fm = getFontMetrics(getFont());
    fh = fm.getHeight();
    fw = fm.stringWidth("X");

    size = fh * 3 / 2;

    Insets insets = getInsets();
    ox = insets.left + fw * 3;
    // Leaves room above the grid for the header row of buttons and labels and for the day-name
    // row, which paint draws at oy - size.
    oy = insets.top + fh * 4 + 30;

    int bh = fh + 2;  // Button Height in pixels
    int lx = ox;
    int ly = insets.top + fh / 2;
    int w = size * 7;
    // Width of the longest month name sizes the month label.
    int m = fm.stringWidth("September");
    if (showDate) {
      monthLabel.setBounds(ox, ly, m, fh);
      // The up and down arrows stack as two halves of one cell height.
      nextMonthButton.setBounds(ox + m + 2, ly, fh, size / 2);
      prevMonthButton.setBounds(ox + m + 2, ly + size / 2, fh, size / 2);
      yearLabel.setBounds(ox + w - 4 * fw - (bh) * 2, ly, fw * 4, size);
      nextYearButton.setBounds(ox + w - fh - bh, ly, fh, size / 2);
      prevYearButton.setBounds(ox + w - fh - bh, ly + size / 2, fh, size / 2);
      resetButton.setBounds(ox + w - fh, ly, fh, size);
      // Moves below the header and grid rows so the time controls sit under the calendar.
      ly += size * 8 + fh;
    }

    if (showTime) {
      int tx = ox;
      timeField.setBounds(tx, ly, fw * 9, size * 4 / 3);
      nextTimeButton.setBounds(tx + fw * 9 + 2, ly, fh, size / 2);
      prevTimeButton.setBounds(tx + fw * 9 + 2, ly + size / 2, fh, size / 2);
      if (!showDate) {
        resetButton.setBounds(tx + w - 2 * fh - 2, ly, fh, size);
        closeButton.setBounds(tx + w - fh, ly, fh, size);
      }
    }
    setSize(ox + insets.right + fw * 3 + w,
        ly + insets.bottom + ((showTime) ? size * 2 - fh / 2 : 0) + fh);
  }

  /**
   * Refreshes the labels and time text from selected, highlights start and then a clicked day, and
   * draws day names and numbers; a set done flag hides the dialog after drawing.
   */
  public void paint(Graphics g) {
    super.paint(g);

    if (showDate) {
      monthLabel.setText(monthFormat.format(selected));
      yearLabel.setText(Integer.toString(calendar.get(Calendar.YEAR)));
      // paintDay draws nothing for a day outside the shown month.
      paintDay(g, start, startColor);
      if (done) {
        paintDay(g, selected, selectedColor);
      }
    }

    if (showTime) {
      timeField.setText(timeFormat.format(selected));
    }

    g.setColor(Color.black);
    if (showDate) {
      // Paint grid background
      g.setColor(Color.gray);
      g.fillRect(ox, oy - size, size * 7, size);

      // Print day names (Su, Mo, etc)
      g.setColor(Color.white);
      for (int i = 0; i < 7; i++) {
        g.drawString(DAY_NAMES[i], ox + i * size + fw / 2,
            oy - size + fh * 9 / 8);
      }

      // Print calendar days (1, 2, etc)
      g.setColor(Color.black);
      int offset = firstWeekday();
      int days = daysInMonth();
      // Column is (date + offset) % 7 and row is (date + offset) / 7, e.g. offset 3 puts day 10 in
      // column 5, row 1.
      for (int date = 0; date < days; date++) {
        g.drawString(Integer.toString(date + 1),
            ox + ((date + offset) % 7) * size + fw / 2,
            oy + ((date + offset) / 7) * size + fh * 9 / 8);
      }
    }

    if (done) {
      this.setVisible(false);
    }
  }

  /**
   * Uses whatever year and month calendar holds, so callers position it first; Gregorian rule,
   * e.g. 2000 gives 29 for February, 1900 gives 28.
   */
  private int daysInMonth() {
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    return (month != 1 || (year % 4 != 0 ||
        (year % 100 == 0 && year % 400 != 0))) ?
        DAYS_IN_MONTH[month] :
        29;
  }

  /**
   * DAY_OF_WEEK is 1 for Sunday, so the offset runs 0 to 6 matching the Su-first columns; calendar
   * is put back on selected afterwards.
   */
  private int firstWeekday() {
    calendar.setTime(selected);
    calendar.set(Calendar.DATE, 1);
    int offset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
    calendar.setTime(selected);
    return offset;
  }

  /**
   * Takes the shown year and month from selected, then fills the cell only when day lies in that
   * same month.
   */
  private void paintDay(Graphics g, Date day, Color color) {
    int offset = firstWeekday();
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    calendar.setTime(day);
    int date = calendar.get(Calendar.DATE) - 1;
    if (calendar.get(Calendar.YEAR) != year
        || calendar.get(Calendar.MONTH) != month) {
      return;
    }
    g.setColor(color);
    g.fillRect(ox + ((date + offset) % 7) * size,
        oy + ((date + offset) / 7) * size, size, size);
  }

  /**
   * The day is parked at 1 so month and year steps cannot overflow, then clamped back, e.g.
   * January 31 forward gives February 28 or 29.
   */
  void roll(int piece, boolean forward) {
    calendar.setTime(selected);
    int date = calendar.get(Calendar.DATE);
    calendar.set(Calendar.DATE, 1);
    int month = calendar.get(Calendar.MONTH);
    if (piece == Calendar.MONTH) {
      // Calendar.roll on MONTH wraps within the year, so the year is stepped here at the December
      // and January edges.
      if ((forward) ? (month == 11) : (month == 0)) {
        calendar.roll(Calendar.YEAR, forward);
      }
    }
    if (piece == Calendar.AM_PM) {
      // Toggle AM/PM by shifting the hour by 12
      month = calendar.get(Calendar.HOUR_OF_DAY);
      calendar.set(Calendar.HOUR_OF_DAY, (month + 12) % 24);
    } else {
      calendar.roll(piece, forward);
    }

    int lastDay = daysInMonth();
    if (date > lastDay) {
      date = lastDay;
    }
    calendar.set(Calendar.DATE, date);
    selected = calendar.getTime();
    this.repaint();
  }

  /**
   * Moves to day's month, year and time but keeps selected's day-of-month, clamped to the new
   * month's length.
   */
  private void setSelected(Date day) {
    calendar.setTime(selected);
    int date = calendar.get(Calendar.DATE);
    calendar.setTime(day);
    int lastDay = daysInMonth();
    if (date > lastDay) {
      date = lastDay;
    }
    calendar.set(Calendar.DATE, date);
    selected = calendar.getTime();
    this.repaint();
  }

  /**
   * Stops any running repeat timer; it is null before the first press.
   */
  public void haltTimer() {
    if (buttonTimer != null) {
      buttonTimer.halt();
    }
  }

}
