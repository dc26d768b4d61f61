/*
 * Builds a scrollable log of one account's edited and deleted messages, filled page by page from
 * GhostHistory.read. createView marks the screen alive and reads the first page. page() adds one
 * label per entry and, after a full page, a tappable row that removes itself and reads the next
 * page below the last entry's row id. A ghostHistoryCleared notification, observed from
 * onFragmentCreate until onFragmentDestroy, empties the rows and starts again from the top. The
 * alive flag and the load counter stop replies from reaching a destroyed screen or an outdated
 * list.
 */
package org.elrarix.messenger;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

/**
 * Lists the logged edits and deletions of one account, for all chats (dialog 0) or one chat,
 * newest first and 100 at a time.
 */
public final class GhostHistoryActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
  /**
   * Passed unchanged to every GhostHistory.read; 0 asks for the entries of every chat.
   */
  private final long dialog;
  private LinearLayout rows;
  /**
   * Counts the loads started, so that a page answering an older load is dropped.
   */
  private int load;
  /**
   * True from createView until onFragmentDestroy. Notifications and read callbacks that arrive
   * outside that span are ignored, so rows is never touched before it exists or after the screen
   * is gone.
   */
  private boolean alive;

  /**
   * Sets the inherited currentAccount before onFragmentCreate runs, so the observer is registered
   * on that account's NotificationCenter.
   */
  public GhostHistoryActivity(int account, long dialog) {
    currentAccount = account;
    this.dialog = dialog;
  }

  private String text(int id) {return LocaleController.getString(id);}

  @Override
  public boolean onFragmentCreate() {
    if (!super.onFragmentCreate()) return false;
    NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.ghostHistoryCleared);
    return true;
  }

  @Override
  public void onFragmentDestroy() {
    alive = false;
    NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.ghostHistoryCleared);
    super.onFragmentDestroy();
  }

  @Override
  public void didReceivedNotification(int id, int account, Object... args) {
    // A clear that arrives before createView needs no reload, because createView reads the first
    // page itself.
    if (id == NotificationCenter.ghostHistoryCleared && alive) reload();
  }

  @Override
  public View createView(Context context) {
    alive = true;
    actionBar.setBackButtonImage(R.drawable.ic_ab_back);
    actionBar.setTitle(text(R.string.GhostHistory));
    actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
      @Override
      public void onItemClick(int id) {
        if (id == -1) finishFragment();
      }
    });
    ScrollView scroll = new ScrollView(context);
    scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
    rows = new LinearLayout(context);
    rows.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(rows);
    fragmentView = scroll;
    reload();
    return scroll;
  }

  private void reload() {
    // The rows are emptied before the read. The page started here raises load, so a page still in
    // flight from before the clear is dropped rather than appended below the new list.
    rows.removeAllViews();
    page(Long.MAX_VALUE);
  }

  /**
   * Reads the entries below the row id before. A full page ends with a row that reads the next.
   */
  private void page(long before) {
    // Captured for each call. A later page() or reload() raises load, and this callback then
    // returns without adding rows.
    int current = ++load;
    GhostHistory.read(currentAccount, dialog, before, entries -> {
      if (!alive || current != load) return;
      // A null list means the read failed. Only a failure label is added and no 'more' row, so the
      // list stays as far as it got.
      if (entries == null) {
        label(text(R.string.GhostHistoryFailed), Theme.key_windowBackgroundWhiteGrayText2);
        return;
      }
      // Long.MAX_VALUE marks the first page. The empty notice therefore shows only when there is
      // nothing at all, not when a later page comes back empty.
      if (entries.isEmpty() && before == Long.MAX_VALUE) label(text(R.string.GhostHistoryEmpty), Theme.key_windowBackgroundWhiteGrayText2);
      for (Object item : entries) entry((GhostHistory.Entry) item);
      // 100 or more entries count as a full page. For example, 101 logged deletions give 100 rows
      // plus this row; tapping it adds the one entry left and no new row, since 1 is below 100.
      if (entries.size() >= 100) {
        TextView more = label(text(R.string.GhostHistoryMore), Theme.key_windowBackgroundWhiteBlueText);
        more.setBackground(Theme.getSelectorDrawable(false));
        more.setOnClickListener(view -> {
          // The row is removed before the next read, so it never stays between two pages. The
          // lambda keeps this page's list, and its last item, the oldest entry, gives the bound
          // for the next read.
          rows.removeView(more);
          page(((GhostHistory.Entry) entries.get(entries.size() - 1)).row);
        });
      }
    });
  }

  /**
   * For example "Friends · Alice", then "Deleted · 5 Jan 2026 10:00", then the text and media.
   */
  private void entry(GhostHistory.Entry entry) {
    // A null title falls back to the dialog id, so an untitled group shows as a number such as -7.
    StringBuilder value = new StringBuilder(entry.title == null ? "" + entry.dialog : entry.title);
    if (entry.sender != null && !entry.sender.isEmpty()) value.append(" · ").append(entry.sender);
    // Kind 2 is labelled as a deletion and every other kind as an edit. The date is in seconds and
    // is multiplied into milliseconds for Date.
    value.append('\n').append(text(entry.kind == 2 ? R.string.GhostHistoryDeleted : R.string.GhostHistoryEdited))
      .append(" · ").append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(entry.date * 1000L)));
    if (entry.text != null && !entry.text.isEmpty()) value.append('\n').append(entry.text);
    if (entry.media != null && !entry.media.isEmpty()) value.append("\n[").append(entry.media).append(']');
    label(value.toString(), Theme.key_windowBackgroundWhiteBlackText).setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
  }

  private TextView label(String value, int color) {
    TextView view = new TextView(rows.getContext());
    view.setText(value);
    view.setTextSize(15);
    view.setTextColor(Theme.getColor(color));
    // 16dp on every side. label is only called after createView has made rows, whose context it
    // uses.
    int pad = AndroidUtilities.dp(16);
    view.setPadding(pad, pad, pad, pad);
    rows.addView(view);
    return view;
  }
}
