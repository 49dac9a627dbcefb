/*
 * Presents the question's choices in a SearchableDropdown that filters as the user types, and
 * records the pick as its index and its choice id. Each choice has a plain text, used to match
 * typed text and to filter, and a styled text shown as HTML in the rows. Both lists follow the
 * order of thisQuestion.choiceObjects, so one index serves all three. getView builds and wires the
 * dropdown and must come before the other methods, which read its text.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.utilities.SearchableDropdown;

import java.util.ArrayList;
import java.util.List;

public class DropdownQuestion extends BaseInputQuestion {

	private SearchableDropdown dropdown;
	private List<String> options;
	private List<String> optionsDisplayed;

	public DropdownQuestion(Context c) {
		super(c);
	}
	
	@Override
	public View getView() {
		dropdown = new SearchableDropdown(mContext, "Please select one.");
		configureDropdown();
		createDropdownInLayout();
		return dropdown;
	}

	/**
	 * Options must be filled before the restore step, which looks the saved index up in them.
	 */
	private void configureDropdown() {
		populateOptions();
		restorePreviousAnswerIfOneExists();
		createAndAttachAdapter();
		createAndAttachListeners();
	}

	private void populateOptions() {
		optionsDisplayed = new ArrayList<String>();
		options = new ArrayList<String>();
		for (Question.ChoiceObject c : thisQuestion.choiceObjects) {
			optionsDisplayed.add(c.styledText);
			options.add(c.text);
		}
	}

	private void restorePreviousAnswerIfOneExists() {
		// numberResponse holds a choice index as a Double, so it is turned back into an int to
		// pick the option text.
		if (thisAnswer.emptyResponse == null && thisAnswer.numberResponse != null) {
			dropdown.setText(options.get(thisAnswer.numberResponse.intValue()));
		}
	}

	private void createAndAttachAdapter() {
		DropDownAdapter adapter = new DropDownAdapter(mContext, android.R.layout.simple_list_item_1,
		    options.toArray(new String[options.size()]),
		    optionsDisplayed.toArray(new String[options.size()]));
		dropdown.setAdapter(adapter);
		// A threshold of 1 starts offering filtered suggestions after one typed character.
		dropdown.setThreshold(1);
	}

	private void createAndAttachListeners() {
		// Focus and click both open the list, so the choices show without typing; picking an item
		// closes the soft keyboard.
		dropdown.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					dropdown.showDropDown();
			}
		});
		dropdown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dropdown.showDropDown();
			}
		});
		dropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InputMethodManager imm = (InputMethodManager) mContext
				    .getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dropdown.getWindowToken(), 0);
			}
		});
	}

	private void createDropdownInLayout() {
		dropdown.setLayoutParams(new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean validate() {
		return thisQuestion.required ? validateRequiredAnswer() : validateOptionalAnswer();
	}

	private boolean validateRequiredAnswer() {
		String response = dropdown.getText().toString();
		// A response counts only if it equals an option's plain text exactly, as List.contains
		// compares with equals; a partly typed text fails.
		return !response.isEmpty() && options.contains(response);
	}

	private boolean validateOptionalAnswer() {
		String response = dropdown.getText().toString();

		if (response.isEmpty()) {
			thisAnswer.emptyResponse = true;
			return true;
		} else {
			return options.contains(response);
		}
	}

	@Override
	public String getErrorMessage() {
		String response = dropdown.getText().toString();
		
		// Text matching no option, including empty text unless some option is empty, gets the list
		// message; answer_needed is returned only for text that does match.
		if (!options.contains(response))
			return "You must choose an answer from list.";
		else
			return mContext.getResources().getString(R.string.answer_needed);
	}

	@Override
	public QuestionAnswer getResponse() {
		String response = dropdown.getText().toString();

		thisAnswer.responseType = "choiceResponse";
		// Non-matching text leaves thisAnswer as it was. indexOf takes the first match, so for
		// options Red and Blue and text Blue, numberResponse becomes 1.0 and choiceResponse the
		// _id of choiceObjects index 1.
		if (options.contains(response)) {
			thisAnswer.numberResponse = (double) options.indexOf(response);
			thisAnswer.choiceResponse = thisQuestion.choiceObjects
					.get(thisAnswer.numberResponse.intValue())._id;
			thisAnswer.conditionSkipped = false;
			thisAnswer.skipped = false;
			thisAnswer.emptyResponse = null;
		}
		return thisAnswer;
	}

	@Override
	public QuestionAnswer getBlankResponse() {
		thisAnswer.responseType = "choiceResponse";
		// Clears the index and the empty flag; choiceResponse keeps any earlier value.
		thisAnswer.numberResponse = null;
		thisAnswer.emptyResponse = null;
		return thisAnswer;
	}

    private class DropDownAdapter extends ArrayAdapter<String> {

        int resource;
        private final String[] styledChoices;

        public DropDownAdapter(Context ctx, int r, String[] actualChoices, String[] displayableChoices) {
            // The base adapter gets the plain texts, so its filter and getItem work on them.
            super(ctx, r, actualChoices);
            resource = r;
            styledChoices = displayableChoices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are reused; the ViewHolder kept in the tag spares a findViewById on each reused
            // row.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(resource, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows show the styled text as HTML, while filtering and matching still use the plain
            // texts; a filtered row's position is looked up by its plain text.
            holder.tv.setText(Html.fromHtml(styledChoices[options.indexOf(getItem(position))]));
            return convertView;
        }

        private class ViewHolder {
            public TextView tv;

            public ViewHolder(View root) {
                tv = (TextView) root.findViewById(android.R.id.text1);
            }
        }
    }
}
