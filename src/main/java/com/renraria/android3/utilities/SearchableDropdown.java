package com.renraria.android3.utilities;

import android.content.Context;
import android.widget.AutoCompleteTextView;

/**
 * Autocomplete field that shows its suggestions with no text typed.
 */
public class SearchableDropdown extends AutoCompleteTextView
{
  public SearchableDropdown(Context context, String hint)
  {
      super(context);
      this.setHint(hint);
  }

  // Show suggestions even when no text has been typed yet
  @Override
  public boolean enoughToFilter()
  {
    return true;
  }
}
