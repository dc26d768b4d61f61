/*
 * Builds a settings screen for automatic storage cleanup of one account and previews what the
 * current settings would remove. Each toggle, choice or per-room exception writes through
 * GhostStorage.set or except and then calls scan, which asks GhostStorage.preview for a Plan,
 * shows its totals and rebuilds the room list. Clean applies the last Plan after confirmation and
 * then rescans. The busy flag keeps a single preview or apply outstanding and blocks edits
 * meanwhile. The alive flag stops callbacks that arrive after the fragment is destroyed from
 * touching its views.
 */
package org.elrarix.messenger;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Components.EditTextBoldCursor;

public final class GhostStorageActivity extends BaseFragment {
  private TextView summary;
  private LinearLayout rows;
  private LinearLayout rooms;
  private EditText search;
  /**
   * Latest preview result, or null before the first result and while a scan is running, so Clean
   * cannot use totals that are out of date.
   */
  private GhostStorage.Plan plan;
  /**
   * busy is true from the start of a preview or apply until its callback, and every click handler
   * here returns early while it is set; alive is false once onFragmentDestroy runs.
   */
  private boolean busy, alive;
  /**
   * Number of matching rooms drawn before the "more" row appears; it goes back to 50 on every
   * search edit and grows by 50 per tap.
   */
  private int roomLimit = 50;
  /**
   * Used only when negative, as a room id pinned to the top of the list; the one-argument
   * constructor passes 0, which pins nothing.
   */
  private long focusDialog;

  public GhostStorageActivity(int account) {this(account, 0);}

  public GhostStorageActivity(int account, long dialogId) {
    currentAccount = account;
    focusDialog = dialogId;
  }

  private String text(int id) {return LocaleController.getString(id);}

  @Override
  public View createView(Context context) {
    alive = true;
    actionBar.setBackButtonImage(R.drawable.ic_ab_back);
    actionBar.setTitle(text(R.string.GhostStorageTitle));
    actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
      @Override
      public void onItemClick(int id) {
        // The back arrow reports item id -1.
        if (id == -1) finishFragment();
      }
    });
    ScrollView scroll = new ScrollView(context);
    scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
    rows = new LinearLayout(context);
    rows.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(rows);

    label(rows, text(R.string.GhostStorageInfo));
    toggle("enabled", R.string.GhostStorageAuto, 0);
    toggle("history", R.string.GhostStorageHistory, 1);
    // A stored value of 0 is shown as unlimited, and any other value is shown as a plain number,
    // so 90 displays as "title: 90".
    choice("historyDays", R.string.GhostStorageHistoryDays, new int[]{0, 7, 30, 90, 180, 365}, 90, false);
    // With bytes set, the value is in megabytes: 256 is formatted from 256 * 1024 * 1024 =
    // 268435456 bytes.
    choice("historyMB", R.string.GhostStorageHistoryLimit, new int[]{0, 64, 128, 256, 512, 1024}, 256, true);
    toggle("media", R.string.GhostStorageMedia, 1);
    choice("mediaDays", R.string.GhostStorageMediaDays, new int[]{0, 7, 30, 90, 180, 365}, 30, false);
    choice("mediaMB", R.string.GhostStorageMediaLimit, new int[]{0, 512, 1024, 2048, 5120, 10240}, 2048, true);
    label(rows, text(R.string.GhostStorageProtected));
    // Kept in a field because scan and the clean callback rewrite this text.
    summary = label(rows, text(R.string.GhostStorageScanning));
    button(text(R.string.GhostStorageScan), this::scan);
    button(text(R.string.GhostStorageClean), () -> {
      // The plan shown in the confirmation is the one that gets applied.
      GhostStorage.Plan current = plan;
      // Clean does nothing while busy, before a preview has arrived, or when the last preview
      // reported an error.
      if (busy || current == null || current.error != null) return;
      showDialog(new AlertDialog.Builder(context)
        .setTitle(text(R.string.GhostStorageClean))
        .setMessage(text(R.string.GhostStorageConfirm) + "\n\n" + size(current.historyRemove + current.mediaRemove))
        .setNegativeButton(text(R.string.Cancel), null)
        .setPositiveButton(text(R.string.OK), (d, w) -> {
          // Set before apply so that settings, exceptions and scan stay blocked until the callback
          // clears it.
          busy = true;
          summary.setText(text(R.string.GhostStorageScanning));
          GhostStorage.apply(currentAccount, current, error -> {
            if (!alive) return;
            busy = false;
            if (error != null) Toast.makeText(context, text(R.string.GhostStorageRetry), Toast.LENGTH_LONG).show();
            // Runs after success and after failure; busy is cleared first, otherwise scan would
            // return at once.
            scan();
          });
        }).create());
    });

    label(rows, text(R.string.GhostStorageExceptions));
    // Kept with its concrete type because setCursorColor exists only on EditTextBoldCursor.
    EditTextBoldCursor searchField = new EditTextBoldCursor(context);
    search = searchField;
    search.setSingleLine(true);
    search.setHint(text(R.string.Search));
    search.setTextSize(16);
    search.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
    search.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
    searchField.setCursorColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
    search.setBackgroundDrawable(Theme.createEditTextDrawable(context, false));
    LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48));
    int pad = AndroidUtilities.dp(16);
    searchParams.setMargins(pad, 0, pad, AndroidUtilities.dp(8));
    rows.addView(search, searchParams);
    rooms = new LinearLayout(context);
    rooms.setOrientation(LinearLayout.VERTICAL);
    rows.addView(rooms);
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      // Each edit resets paging and redraws from the current plan, which is null during a scan, so
      // the sizes then show as zero.
      public void onTextChanged(CharSequence value, int start, int before, int count) {roomLimit = 50; renderRooms();}
      public void afterTextChanged(Editable value) {}
    });
    fragmentView = scroll;
    // Called last because its result path reads summary, rooms and search, which all have to exist
    // first.
    scan();
    return scroll;
  }

  @Override
  public void onFragmentDestroy() {
    alive = false;
    super.onFragmentDestroy();
  }

  private String size(long bytes) {return AndroidUtilities.formatFileSize(bytes);}

  private TextView label(LinearLayout parent, String value) {
    TextView view = new TextView(parent.getContext());
    view.setText(value);
    view.setTextSize(15);
    view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
    int pad = AndroidUtilities.dp(16);
    view.setPadding(pad, pad, pad, pad);
    parent.addView(view);
    return view;
  }

  private void button(String value, Runnable action) {
    TextView view = label(rows, value);
    view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
    view.setBackground(Theme.getSelectorDrawable(false));
    view.setOnClickListener(click -> action.run());
  }

  private void toggle(String key, int title, int fallback) {
    TextCheckCell cell = new TextCheckCell(rows.getContext());
    cell.setTextAndCheck(text(title), GhostStorage.prefs(currentAccount).getInt(key, fallback) != 0, true);
    rows.addView(cell);
    cell.setOnClickListener(view -> {
      if (busy) return;
      // Reads the stored value again instead of the cell state, so 0 becomes 1 and any nonzero
      // value becomes 0.
      int value = GhostStorage.prefs(currentAccount).getInt(key, fallback) == 0 ? 1 : 0;
      GhostStorage.set(currentAccount, key, value);
      cell.setChecked(value != 0);
      scan();
    });
  }

  private void choice(String key, int title, int[] values, int fallback, boolean bytes) {
    TextView view = label(rows, "");
    Runnable update = () -> {
      int value = GhostStorage.prefs(currentAccount).getInt(key, fallback);
      view.setText(text(title) + ": " + (value == 0 ? text(R.string.GhostStorageUnlimited) : bytes ? size(value * 1024L * 1024L) : "" + value));
    };
    update.run();
    view.setOnClickListener(click -> {
      if (busy) return;
      String[] items = new String[values.length];
      // Labels are built in the same order as values, so the selected index picks the matching
      // entry in values.
      for (int i = 0; i < values.length; i++) items[i] = values[i] == 0 ? text(R.string.GhostStorageUnlimited) : bytes ? size(values[i] * 1024L * 1024L) : "" + values[i];
      showDialog(new AlertDialog.Builder(rows.getContext())
        .setTitle(text(title))
        .setItems(items, (d, which) -> {
          GhostStorage.set(currentAccount, key, values[which]);
          update.run();
          scan();
        }).create());
    });
  }

  private void scan() {
    if (busy) return;
    busy = true;
    // Clearing plan blocks Clean until a new preview arrives.
    plan = null;
    summary.setText(text(R.string.GhostStorageScanning));
    GhostStorage.preview(currentAccount, result -> {
      if (!alive) return;
      busy = false;
      plan = result;
      // Shows the managed total as history plus media bytes, and the removal total as the two
      // remove counts added together.
      summary.setText(result.error != null ? text(R.string.GhostStorageRetry)
        : text(R.string.GhostStorageManaged) + ": " + size(result.historyBytes + result.mediaBytes)
        + "\n" + text(R.string.GhostStorageWillRemove) + ": " + size(result.historyRemove + result.mediaRemove));
      renderRooms();
    });
  }

  private void renderRooms() {
    // rooms is null until createView has built it.
    if (rooms == null) return;
    rooms.removeAllViews();
    // The TreeSet removes duplicates gathered from the plan, the focus room, the dialog list and
    // the stored exceptions, and orders them by id.
    Set<Long> ids = new TreeSet<>();
    if (plan != null) ids.addAll(plan.rooms.keySet());
    if (focusDialog < 0) ids.add(focusDialog);
    for (TLRPC.Dialog dialog : MessagesController.getInstance(currentAccount).getAllDialogs())
      if (dialog.id < 0 && !DialogObject.isEncryptedDialog(dialog.id)) ids.add(dialog.id);
    for (String value : GhostStorage.prefs(currentAccount).getStringSet("exceptions", Collections.emptySet())) {
      // Stored exception strings that do not parse as a long are skipped.
      try { ids.add(Long.parseLong(value)); } catch (Exception ignored) {}
    }
    CharSequence query = search.getText().toString().toLowerCase(Locale.ROOT);
    List<Long> ordered = new ArrayList<>(ids);
    if (focusDialog < 0) {
      // The focus id is removed and then inserted at index 0, so it appears first without a
      // duplicate.
      ordered.remove(Long.valueOf(focusDialog));
      ordered.add(0, focusDialog);
    }
    int shown = 0;
    for (long roomId : ordered) {
      // The chat is looked up by the negated room id, so dialog -123 looks up chat 123.
      TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-roomId);
      // An unknown chat is shown and searched by its numeric id.
      CharSequence name = chat == null ? "" + roomId : chat.title;
      if (!name.toString().toLowerCase(Locale.ROOT).contains(query)) continue;
      // shown counts only rooms that match the search; with a limit of 50, the 51st match is
      // replaced by a "more" row and the loop stops.
      if (shown++ >= roomLimit) {
        label(rooms, text(R.string.GhostStorageMore)).setOnClickListener(view -> {
          roomLimit += 50;
          renderRooms();
        });
        break;
      }
      // A room missing from the plan shows a size of zero.
      GhostStorage.Room room = plan == null ? null : plan.rooms.get(roomId);
      TextCheckCell cell = new TextCheckCell(rows.getContext());
      cell.setTextAndValueAndCheck(name.toString(), size(room == null ? 0 : room.historyBytes + room.mediaBytes),
        GhostStorage.excepted(currentAccount, roomId), false, true);
      cell.setBackground(Theme.getSelectorDrawable(false));
      rooms.addView(cell);
      cell.setOnClickListener(view -> {
        if (busy) return;
        // Flips the exception, sets the check from the stored state read back, and rescans because
        // exceptions change the plan.
        GhostStorage.except(currentAccount, roomId, !GhostStorage.excepted(currentAccount, roomId));
        cell.setChecked(GhostStorage.excepted(currentAccount, roomId));
        scan();
      });
    }
  }
}
