/*
 * Pairs a single-line find field with a ListView whose adapter is this class. Owners fill items
 * with view suppliers and call display, which refreshes the list and restores a scroll position.
 * getView calls the supplier for the row, creating a new view each time and ignoring convertView.
 * Each text edit toggles the clear button and runs the owner's change callback, and the search key
 * runs done or hides the keyboard.
 */
package uk.fendetro.app;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/** List adapter over row suppliers and the IME-aware find field. */
final class RadarResults extends BaseAdapter {
    final ListView list;
    final LinearLayout field;
    final EditText input;
    /**
     * Filled and cleared by the owner; each supplier builds its row view when the list requests
     * that position.
     */
    final List<Supplier<View>> items = new ArrayList<>();

    /**
     * label names the field and its clear button for accessibility, and query is the initial text.
     * change runs on every text change, including a clear. done runs on the search key, and null
     * means just hide the keyboard.
     */
    RadarResults(MainActivity a, RadarPage p, String label, String query,
                 Runnable change, Runnable done) {
        field = a.row(); field.setBackground(a.background(MainActivity.PANEL, 15));
        input = new EditText(a); input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        input.setImportantForAutofill(EditText.IMPORTANT_FOR_AUTOFILL_NO);
        input.setTextSize(16); input.setContentDescription(label);
        input.setHintTextColor(MainActivity.MUTED); input.setTextColor(MainActivity.CREAM);
        input.setPadding(a.dp(13), a.dp(7), 0, a.dp(7)); input.setMinHeight(a.dp(50));
        // Input is capped at 80 characters.
        input.setBackground(null); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        // The text is set before the watcher is attached, so the initial query does not fire
        // change.
        input.setText(query); input.setSelection(input.length()); field.addView(input, p.weight());
        ImageButton clear = a.iconButton(R.drawable.ic_close, "Clear " + label.toLowerCase(Locale.UK),
                MainActivity.MUTED);
        clear.setOnClickListener(view -> { input.setText(""); input.requestFocus(); });
        // INVISIBLE rather than GONE keeps the button's space, so the field does not shift as text
        // appears.
        clear.setVisibility(input.length() == 0 ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
        field.addView(clear); input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int add) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                clear.setVisibility(s.length() == 0 ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
                change.run();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        input.setOnEditorActionListener((view, action, event) -> {
            // Returning false for other actions leaves them to the default handling.
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            if (done == null) hideKeyboard(); else done.run(); return true; });

        list = new ListView(a); list.setDivider(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        list.setDividerHeight(a.dp(6)); list.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Lets buttons inside rows take focus instead of the whole row being the only target.
        list.setItemsCanFocus(true); list.setAdapter(this); list.setPadding(0, 0, 0, a.dp(18));
        list.setClipToPadding(false);
    }
    /**
     * Focus is cleared after the keyboard is hidden, so the field no longer holds the cursor.
     */
    void hideKeyboard() {
        InputMethodManager inputMethod = (InputMethodManager) input.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethod != null) inputMethod.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }
    /**
     * Pixel top of the first visible child, negative when it is partly scrolled off; 0 for an
     * empty list.
     */
    int topOffset() { return list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0; }
    void display(int first, int top) {
        notifyDataSetChanged();
        // Clamps the position into the item range: first 5 with 3 items selects 2, a negative
        // first selects 0, and an empty list uses 0.
        list.setSelectionFromTop(Math.min(Math.max(0, first), Math.max(0, items.size() - 1)), top);
    }
    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int position) { return items.get(position); }
    /**
     * Ids are positions, which fits a list that is rebuilt wholesale on each render.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
        return items.get(position).get();
    }
}
