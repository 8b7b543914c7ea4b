/*
 * Builds and drives a station's schedule screen: a header, a search field, a date strip and a
 * scrolling list of broadcasts fetched through BbcScheduleClient. build restores the day, week
 * mode, query and scroll position from a Bundle and then calls load, which resets state, shows a
 * loading message and asks the client for one day or for a week starting at today. The client
 * callback stores the listings, and render rebuilds the list rows from them, filtered locally by
 * the search text. snapshot writes the keys that build reads, updateTime refreshes once per
 * minute, and close sets a flag that turns late callbacks and renders into no-ops.
 */
package uk.fendetro.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

final class RadarSchedule {
  /**
   * All three formats use Locale.UK, so month and weekday names stay English whatever the device
   * locale is.
   */
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern(
      "d MMM", Locale.UK
  );
  private static final DateTimeFormatter WEEKDAY = DateTimeFormatter.ofPattern(
      "EEE d MMM", Locale.UK
  );
  private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern(
      "EEEE d MMMM", Locale.UK
  );

  private final MainActivity activity;
  private final RadarPage page;
  private final BbcScheduleClient client;
  private final BbcStation station;
  private LinearLayout dates;
  private TextView summary;
  private RadarResults rows;
  /**
   * Anchor for inRange and for week loads; it is refreshed on mode toggles, picked days and a UK
   * date rollover, not on every render.
   */
  private LocalDate today;
  private LocalDate day;
  private AlertDialog calendar;
  /**
   * Stays empty until a load completes; render reads empty-and-not-loading as "unavailable".
   */
  private List<BbcSchedule.Broadcast> listings = Collections.emptyList();
  /**
   * Number of days the client reported for the last load; in week mode a value below 7 adds a
   * warning and a retry row.
   */
  private int days;
  /**
   * True between load and its callback; snapshot skips the scroll position then, because the list
   * shows only placeholder rows.
   */
  private boolean loading;
  private boolean closed;
  private boolean week;
  private boolean failed;
  /**
   * Epoch minute of the last tick, e.g. epoch second 1,000,000 gives minute 16666; updateTime does
   * nothing until this changes.
   */
  private long minute;

  RadarSchedule(MainActivity activity, RadarPage page, BbcStation station) {
    this.activity = activity;
    this.page = page;
    this.station = station;
    client = new BbcScheduleClient(station);
  }

  View build(Bundle state) {
    // A null state on first open becomes an empty Bundle, so every getter below falls back to its
    // default.
    Bundle saved = state == null
        ? new Bundle()
        : state;
    today = LocalDate.now(BbcSchedule.UK);
    // A saved day outside the ±7-day window, such as one restored ten days later, is replaced by
    // today.
    day = LocalDate.ofEpochDay(saved.getLong("day", today.toEpochDay()));
    if (!inRange(day)) {
      day = today;
    }
    week = saved.getBoolean("week");
    minute = Instant.now().getEpochSecond() / 60;
    LinearLayout screen = page.column();
    screen.setPadding(activity.dp(14), activity.dp(7), activity.dp(14), 0);
    LinearLayout header = activity.row();
    ImageButton back = activity.iconButton(
        R.drawable.ic_back,
        "Back from schedule",
        MainActivity.CREAM
    );
    back.setOnClickListener(v -> page.finishSchedule());
    header.addView(back);
    header.addView(activity.text(
        station.name,
        21,
        MainActivity.CREAM,
        true
    ), page.weight());
    Button favourites = page.action(
        "★ Favourites",
        "View show favourites",
        false,
        page::showFavourites
    );
    favourites.setTextColor(MainActivity.LIME);
    header.addView(favourites);
    screen.addView(header);
    // The change callback only re-renders from scratch, because filtering runs locally on the
    // listings already held; no request is made.
    rows = new RadarResults(
        activity,
        page,
        "Schedule search",
        saved.getString("query", ""),
        () -> render(false, false),
        null
    );
    rows.input.setHint("Find a show or presenter");
    screen.addView(rows.field, activity.lp(-1, -2, 0, 7, 0, 8));
    screen.addView(dates = activity.row());
    LinearLayout tools = activity.row();
    summary = activity.text("", 13, MainActivity.MUTED, false);
    summary.setAccessibilityLiveRegion(
        View.ACCESSIBILITY_LIVE_REGION_POLITE
    );
    tools.addView(summary, page.weight());
    Button bbc = page.action("BBC Sounds ↗", "BBC schedule · " + station.name, false, () -> {
      rows.hideKeyboard();
      // Week mode and the current UK day open the plain schedule page; any other day appends
      // LocalDate's ISO text (yyyy-MM-dd) as a path segment.
      page.openPage(week || day.equals(LocalDate.now(BbcSchedule.UK))
          ? station.schedule
          : station.schedule + "/" + day);
    });
    bbc.setTextColor(MainActivity.LIME);
    bbc.setTextSize(13);
    tools.addView(bbc);
    screen.addView(tools);
    screen.addView(rows.list, new LinearLayout.LayoutParams(-1, 0, 1));
    // Without a saved position the first is -1, which makes load scroll to the programme on air
    // instead.
    load(saved.getInt("first", -1), saved.getInt("top", 0));
    return screen;
  }

  Bundle snapshot() {
    Bundle state = new Bundle();
    state.putString("station", station.live);
    state.putString("query", rows.input.getText().toString());
    state.putLong("day", day.toEpochDay());
    state.putBoolean("week", week);
    if (!loading) {
      state.putInt("first", rows.list.getFirstVisiblePosition());
      state.putInt("top", rows.topOffset());
    }
    return state;
  }

  void close() {
    closed = true;
    // closed is set before cancelling, so a callback already queued still returns early.
    client.cancel();
    if (calendar != null) {
      calendar.dismiss();
    }
    rows.hideKeyboard();
  }

  void updateTime() {
    long next = Instant.now().getEpochSecond() / 60;
    if (next == minute || closed) {
      return;
    }
    minute = next;
    // Only day mode follows the UK date rollover here; in week mode today stays the start of the
    // loaded week, so the range label keeps matching the listings.
    if (!week && !today.equals(LocalDate.now(BbcSchedule.UK))) {
      today = LocalDate.now(BbcSchedule.UK);
      dates();
    }
    // Re-renders with the scroll kept, so the on-air highlight and the per-row action text move
    // with the clock.
    if (!loading && !listings.isEmpty()) {
      render(true, false);
    }
  }

  /**
   * Inclusive window of 15 days, today−7 to today+7, shared by the arrows, the restore check and
   * the mode toggle.
   */
  private boolean inRange(LocalDate date) {
    return !date.isBefore(today.minusDays(7))
        && !date.isAfter(today.plusDays(7));
  }

  /**
   * Rebuilds the whole strip on each load: in week mode a range label, otherwise previous and next
   * arrows around a date picker, and in both modes the toggle button.
   */
  private void dates() {
    dates.removeAllViews();
    if (week) {
      TextView range = activity.text(
          DATE.format(today) + " – " + DATE.format(today.plusDays(6)),
          16,
          MainActivity.CREAM,
          true
      );
      range.setGravity(Gravity.CENTER);
      dates.addView(range, page.weight());
    } else {
      dates.addView(arrow(-1));
      String text = (day.equals(today)
          ? "Today · " + DATE.format(day)
          : WEEKDAY.format(day)) + "  ▾";
      TextView choose = page.section(text, false, this::pickDay);
      choose.setContentDescription("Choose date · " + FULL.format(day));
      dates.addView(choose, page.weight());
      dates.addView(arrow(1));
    }
    TextView mode = page.section(
        week ? "Day view" : "7 days",
        week,
        () -> {
          week = !week;
          // Toggling re-anchors today and clamps day, so a day chosen before midnight cannot fall
          // outside the window.
          today = LocalDate.now(BbcSchedule.UK);
          if (!inRange(day)) {
            day = today;
          }
          change();
        }
    );
    mode.setContentDescription(week
        ? "Return to day schedule"
        : "Browse next 7 days");
    mode.setPadding(
        activity.dp(12),
        0,
        activity.dp(12),
        0
    );
    dates.addView(mode, activity.lp(-2, -2, 6, 0, 0, 0));
  }

  /**
   * Both arrows use the back icon, and the next arrow is rotated 180°; an arrow whose target
   * leaves the window is disabled and dimmed.
   */
  private ImageButton arrow(int step) {
    LocalDate target = day.plusDays(step);
    boolean enabled = inRange(target);
    ImageButton button = activity.iconButton(
        R.drawable.ic_back,
        step < 0 ? "Previous day" : "Next day",
        enabled ? MainActivity.CREAM : MainActivity.MUTED
    );
    if (step > 0) {
      button.setRotation(180);
    }
    button.setEnabled(enabled);
    button.setAlpha(enabled ? 1 : .35f);
    button.setOnClickListener(v -> {
      day = target;
      change();
    });
    return button;
  }

  private void pickDay() {
    rows.hideKeyboard();
    LocalDate base = LocalDate.now(BbcSchedule.UK);
    // Index 0..14 maps to base−7..base+7, so index 7 is today, which matches inRange while today
    // equals base.
    String[] dates = new String[15];
    for (int index = 0; index < dates.length; index++) {
      LocalDate value = base.plusDays(index - 7);
      String label = index == 7
          ? "Today · "
          : index == 6
              ? "Yesterday · "
              : index == 8 ? "Tomorrow · " : "";
      dates[index] = label + FULL.format(value);
    }
    // The current day becomes a list index, clamped to 0..14; e.g. two days before base gives −2+7
    // = 5.
    int checked = Math.max(0, Math.min(
        dates.length - 1,
        (int) (day.toEpochDay() - base.toEpochDay()) + 7
    ));
    calendar = new AlertDialog.Builder(activity)
        .setTitle("Choose a day · UK time")
        .setSingleChoiceItems(dates, checked, (dialog, position) -> {
          dialog.dismiss();
          // today is set to base, so the picked day counts from the same date the labels were
          // built from, even if the date rolled over while the dialog was open.
          today = base;
          day = base.plusDays(position - 7);
          change();
        })
        .setNegativeButton("Cancel", null)
        .show();
  }

  private void change() {
    rows.hideKeyboard();
    load(-1, 0);
  }

  /**
   * Clears old listings and shows the loading text before the request, so stale rows never appear
   * under a new date or mode.
   */
  private void load(int selected, int offset) {
    dates();
    listings = Collections.emptyList();
    days = 0;
    failed = false;
    loading = true;
    render(false, false);
    // The query is captured at request time; the saved scroll is restored only if it still
    // matches, because other text yields other rows.
    String requestQuery = query();
    // Week requests always start at today, not at the selected day.
    client.load(week ? today : day, week, (list, total, didFail) -> {
      if (closed) {
        return;
      }
      loading = false;
      failed = didFail;
      listings = list;
      days = total;
      // Scrolling to the on-air programme happens only when no saved position is waiting to be
      // restored.
      render(false, selected < 0);
      if (selected >= 0
          && requestQuery.equals(query())
          && !listings.isEmpty()) {
        rows.display(selected, offset);
      }
    });
  }

  private String query() {
    return rows.input.getText().toString().trim();
  }

  /**
   * Rebuilds rows as lazy View suppliers; keepScroll preserves the first visible row and its
   * offset, otherwise the list starts from the top.
   */
  private void render(boolean keepScroll, boolean scrollToNow) {
    if (closed) {
      return;
    }
    int first = keepScroll ? rows.list.getFirstVisiblePosition() : 0;
    int offset = keepScroll ? rows.topOffset() : 0;
    rows.items.clear();
    if (loading) {
      summary.setText(week
          ? R.string.radar_week_loading
          : R.string.radar_bbc_loading);
    } else if (listings.isEmpty()) {
      summary.setText(R.string.radar_bbc_unavailable);
      hint(failed
          ? "Couldn’t load the schedule. Check your connection or open BBC Sounds."
          : "No listings for this date. Try another day or open BBC Sounds.");
      retry();
    } else {
      Instant now = Instant.now();
      String query = query();
      List<BbcSchedule.Broadcast> shown = BbcSchedule.filter(
          listings,
          query,
          week,
          now
      );
      // A partial week still shows what loaded, above a warning and a retry row.
      if (week && days < 7) {
        hint("Showing " + days + " of 7 days. Some listings are unavailable.");
        retry();
      }
      if (week) {
        summary.setText(activity.getResources().getQuantityString(
            R.plurals.radar_week_summary,
            shown.size(),
            shown.size()
        ));
      } else {
        summary.setText(R.string.radar_day_summary);
      }
      if (shown.isEmpty()) {
        hint(week
            ? "No matching shows this week. Try another name."
            : "No matches this day. Try 7 days or another date.");
        if (!week) {
          rows.items.add((Supplier<View>) () -> page.action(
              "Search 7 days",
              "Search 7 days",
              false,
              () -> {
                week = true;
                today = LocalDate.now(BbcSchedule.UK);
                change();
              }
          ));
        }
      }
      for (BbcSchedule.Broadcast broadcast : shown) {
        // Scroll so the item just above the programme on air is at the top
        if (scrollToNow && !week && query.isEmpty()
            && broadcast.onAir(now)) {
          // Uses the index just before the on-air row: e.g. with three rows already added, first
          // becomes 2; max keeps it 0 when the on-air row is first.
          first = Math.max(0, rows.items.size() - 1);
        }
        rows.items.add((Supplier<View>) () -> broadcast(broadcast));
      }
    }
    rows.display(first, offset);
  }

  private View broadcast(BbcSchedule.Broadcast item) {
    Instant now = Instant.now();
    boolean live = item.onAir(now);
    LinearLayout row = activity.row();
    row.setBackground(activity.background(
        live ? 0xff25351e : MainActivity.PANEL,
        15
    ));
    row.setPadding(
        activity.dp(9),
        activity.dp(9),
        activity.dp(6),
        activity.dp(9)
    );
    LinearLayout clickable = page.column();
    clickable.setMinimumHeight(activity.dp(58));
    clickable.setGravity(Gravity.CENTER_VERTICAL);
    String time = (week
        ? WEEKDAY.format(item.start.atZone(BbcSchedule.UK)) + "  ·  "
        : "") + item.time();
    // In week mode the action depends only on whether the show is an episode; in day mode the
    // broadcast decides it from the current time.
    String action = week
        ? item.show.episode ? "Episode" : "Show"
        : item.action(now);
    String label = live && week ? "On air  ·  " : "";
    boolean episode = item.show.episode;
    // "Episode" maps to a tracklist link, "Show" on a non-episode show maps to its episodes, and
    // any other action gets an external-link arrow.
    String link = "Episode".equals(action)
        ? "Tracklist ›"
        : "Show".equals(action)
            && !episode
                ? "Episodes ›"
                : action + " ↗";
    clickable.addView(activity.text(
        label + time + "  ·  " + link,
        13,
        live ? MainActivity.LIME : MainActivity.MUTED,
        true
    ));
    String title = week ? item.show.name : item.title;
    clickable.addView(activity.text(
        title,
        17,
        MainActivity.CREAM,
        true
    ), activity.lp(-1, -2, 0, 3, 0, 0));
    String subtitle = item.show.episode
        ? "Episode only"
        : week ? "" : item.subtitle;
    // When relevance for the current query is 2, the week row shows the broadcast title and
    // subtitle, leaving out the title if it repeats the show name.
    if (week && !episode && item.relevance(query()) == 2) {
      subtitle = item.title.equals(item.show.name)
          ? item.subtitle
          : item.title + " " + item.subtitle;
    }
    // Skipped when blank or when it would repeat the title line.
    if (!subtitle.isEmpty() && !subtitle.equals(title)) {
      TextView details = activity.text(
          subtitle,
          13,
          MainActivity.MUTED,
          false
      );
      details.setMaxLines(2);
      details.setEllipsize(TextUtils.TruncateAt.END);
      clickable.addView(details, activity.lp(-1, -2, 0, 2, 0, 0));
    }
    clickable.setContentDescription(
        action + " · " + title + " · " + time + " · " + link
        + " · BBC Sounds"
        + (subtitle.isEmpty() ? "" : " · " + subtitle)
    );
    // Copied into a variable the click lambda can capture; the click uses the same branch as the
    // link text above.
    String kind = action;
    clickable.setOnClickListener(v -> {
      rows.hideKeyboard();
      if ("Episode".equals(kind)) {
        page.openTracklist(item.replay());
      } else if ("Show".equals(kind) && !episode) {
        page.openShow(item.show);
      } else {
        // External pages use the show's page in week mode and the broadcast's page for the current
        // moment in day mode.
        page.openPage(week
            ? item.show.page
            : item.page(Instant.now()));
      }
    });
    activity.touchFeedback(clickable, 10);
    row.addView(clickable, page.weight());
    // The separate Episodes button appears only on day rows of shows that are not episode-only.
    if (!week && !episode) {
      Button episodes = page.action(
          "Episodes",
          "Episodes · " + item.show.name + " · " + time,
          false,
          () -> {
            rows.hideKeyboard();
            page.openShow(item.show);
          }
      );
      episodes.setTextColor(MainActivity.LIME);
      episodes.setTextSize(13);
      row.addView(episodes);
    }
    // Toggling a favourite re-renders while keeping scroll, so the star updates without jumping
    // the list.
    ImageButton favourite = page.showStar(item.show, () -> {
      rows.hideKeyboard();
      render(true, false);
    });
    favourite.setContentDescription(
        favourite.getContentDescription() + " · " + time
    );
    row.addView(favourite);
    return row;
  }

  /**
   * The view is created only when the list asks the supplier, like the broadcast rows.
   */
  private void hint(String message) {
    rows.items.add((Supplier<View>) () -> {
      TextView view = activity.text(
          message,
          15,
          MainActivity.CREAM,
          false
      );
      view.setPadding(
          activity.dp(4),
          activity.dp(14),
          activity.dp(4),
          activity.dp(8)
      );
      return view;
    });
  }

  /**
   * Retry runs change, which reloads with no saved position and so scrolls back to the programme
   * on air.
   */
  private void retry() {
    rows.items.add((Supplier<View>) () -> page.action(
        "Try again",
        "Retry BBC schedule",
        false,
        this::change
    ));
  }
}
