/*
 * A base cursor adapter for the contact lists that draws each row with a selection check mark and,
 * on the first row of each initial letter, a letter header and a divider. It builds an alphabet
 * index from the cursor's name column and keeps it in three lists that also back the
 * SectionIndexer methods. Selected rows are tracked by their view tags. Each change to the
 * selection, like any data change, goes through notifyDataSetChanged, which rebuilds the index in
 * full.
 */
package me.blip;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ContactsAdapter extends CursorAdapter implements SectionIndexer {
  private static final String LOG_PREFIX = "ContactsAdapter";
  private final Cursor cursor;
  /**
   * Holds view tags; a row counts as selected when its tag is in this set.
   */
  protected Set<String> selectedIds;
  public static final int NAME_INDEX = 1;
  /**
   * For names Anna, Alex, Bob: sectionNames is [A, B], sectionToPosition is [0, 2] and
   * positionToSection is [0, 0, 1].
   */
  private ArrayList<String> sectionNames;
  private ArrayList<Integer> sectionToPosition;
  private ArrayList<Integer> positionToSection;

  public ContactsAdapter(Context context, Cursor c) {
    // Below Honeycomb the adapter requeries its cursor by itself when the data changes.
    super(context, c, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
    cursor = c;
    selectedIds = new HashSet<String>();
    sectionNames = new ArrayList<String>();
    sectionToPosition = new ArrayList<Integer>();
    positionToSection = new ArrayList<Integer>();

    generateSectionIndex();
  }

  /**
   * The lists are cleared first because generateSectionIndex only appends to them.
   */
  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    sectionNames.clear();
    sectionToPosition.clear();
    positionToSection.clear();
    generateSectionIndex();
  }

  private void generateSectionIndex() {
    // The adapter's current cursor, which swapCursor and changeCursor replace.
    Cursor cursor = getCursor();
    String headerName = "";
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      // A new section starts whenever the first letter differs from the row before, so the rows
      // must come grouped by first letter for each letter to form only one section.
      String firstLetter = cursor.getString(NAME_INDEX).substring(0, 1).toUpperCase();
      if (!firstLetter.equals(headerName)) {
        headerName = firstLetter;
        sectionNames.add(headerName);
        // Before the current row is appended, the size of positionToSection equals the row's
        // index, so this records where the section starts.
        sectionToPosition.add(positionToSection.size());
      }
      positionToSection.add(sectionNames.size() - 1);
      cursor.moveToNext();
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    return inflater.inflate(R.layout.contact_list_item, parent, false);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
    boolean isSelected = isSelected(view);
    checkbox.setImageResource(isSelected ? R.drawable.check_filled
        : R.drawable.check_empty);

    TextView header = (TextView) view.findViewById(R.id.header);
    ImageView divider = (ImageView) view.findViewById(R.id.divider);
    // Position 0 always gets a header; any other row gets one when its section differs from the
    // row above.
    if (isSectionHeader(cursor.getPosition())) {
      divider.setVisibility(View.VISIBLE);
      header.setVisibility(View.VISIBLE);
      header.setText(sectionNames.get(getSectionForPosition(cursor.getPosition())));
    } else {
      divider.setVisibility(View.GONE);
      header.setVisibility(View.GONE);
    }
  }

  public void addToSelectedIds(String id) {
    selectedIds.add(id);
    notifyDataSetChanged();
  }

  public void addToSelectedIds(List<String> ids) {
    selectedIds.addAll(ids);
    notifyDataSetChanged();
  }

  public void removeFromSelectedIds(String id) {
    selectedIds.remove(id);
    notifyDataSetChanged();
  }

  public void clearSelectedIds() {
    selectedIds.clear();
    notifyDataSetChanged();
  }

  /**
   * Reads the tag of a view the caller has already bound.
   */
  public boolean isSelected(View view) {
    return selectedIds.contains(view.getTag());
  }

  private boolean isSectionHeader(int position) {
    return position == 0 || getSectionForPosition(position) != getSectionForPosition(position - 1);
  }

  @Override
  public int getPositionForSection(int section) {
    return sectionToPosition.get(section);
  }

  @Override
  public int getSectionForPosition(int position) {
    return positionToSection.get(position);
  }

  @Override
  public Object[] getSections() {
    return sectionNames.toArray();
  }

}
