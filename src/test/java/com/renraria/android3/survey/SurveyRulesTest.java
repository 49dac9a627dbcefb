package com.renraria.android3.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.question.Formula;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.downstream.question.QuestionDateTimeRange;
import com.renraria.android3.service.objects.downstream.question.QuestionValidation;
import com.renraria.android3.service.objects.downstream.question.display.conditions.DisplayCondition;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.survey.screens.questionviews.DateQuestion;
import com.renraria.android3.survey.screens.questionviews.DropdownQuestion;
import com.renraria.android3.survey.screens.questionviews.PhoneQuestion;
import com.renraria.android3.survey.screens.questionviews.TextQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The rules the survey pages rest on: display conditions, formulas, input checks. */
@RunWith(RobolectricTestRunner.class)
public class SurveyRulesTest {

    private static final String SLEPT = "5e1c00000000000000000103";
    private static final String DID = "5e1c00000000000000000108";
    private static final String MOOD = "5e1c00000000000000000107";

    private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(DisplayCondition.getTypeAdapter()).create();

    @Test
    public void displayConditionAsTheServerSendsIt() {
        DisplayCondition condition = gson.fromJson("{\"type\":\"AND\",\"conditions\":["
                + "{\"type\":\"NUMERIC_QUESTION_ANSWERED\",\"question\":\"" + SLEPT + "\",\"comparator\":\"LT\",\"compareValue\":6},"
                + "{\"type\":\"MULTIPLE_CHOICE_QUESTION_ANSWERED\",\"question\":\"" + DID + "\",\"choiceId\":\"sport\",\"invert\":true}]}",
                DisplayCondition.class);
        List<Question> questions = Arrays.asList(question(SLEPT, Question.QuestionType.NUMERIC), question(DID, Question.QuestionType.MULTIPLE_CHOICE, "walk", "sport"));

        assertTrue(condition.eval(Arrays.asList(number(SLEPT, 5), choices(DID, 0)), questions));
        assertFalse("slept enough", condition.eval(Arrays.asList(number(SLEPT, 6), choices(DID, 0)), questions));
        assertFalse("did sport", condition.eval(Arrays.asList(number(SLEPT, 5), choices(DID, 0, 1)), questions));
        QuestionAnswer skipped = choices(DID);
        skipped.skipped = true;
        // a skipped answer satisfies no condition, even an inverted one
        assertFalse(condition.eval(Arrays.asList(number(SLEPT, 5), skipped), questions));
        assertTrue(condition.isAffected(DID));
    }

    @Test
    public void formulaUsesNumbersAndTheValuesOfChosenChoices() {
        Formula formula = gson.fromJson("{\"equation\":\"{{" + SLEPT + "}}*60+{{" + MOOD + "}}\","
                + "\"questionValues\":[{\"questionId\":\"" + MOOD + "\",\"choices\":[10,20,30]}]}", Formula.class);
        List<Question> questions = Arrays.asList(question(SLEPT, Question.QuestionType.NUMERIC), question(MOOD, Question.QuestionType.SINGLE_CHOICE, "a", "b", "c"));
        HashMap<String, QuestionAnswer> answers = new HashMap<>();
        answers.put(SLEPT, number(SLEPT, 5));
        answers.put(MOOD, number(MOOD, 2));

        assertTrue(formula.isValid(questions, answers));
        formula.evaluate(questions, answers);
        assertEquals(330.0, formula.result, 0);

        // a plain number after an operator keeps its sign and its place
        Formula sum = gson.fromJson("{\"equation\":\"{{" + SLEPT + "}}+2*{{" + MOOD + "}}\","
                + "\"questionValues\":[{\"questionId\":\"" + MOOD + "\",\"choices\":[10,20,30]}]}", Formula.class);
        sum.evaluate(questions, answers);
        assertEquals(65.0, sum.result, 0);

        answers.get(SLEPT).skipped = true;
        assertFalse(formula.isValid(questions, answers));
    }

    @Test
    public void textPatternGivesTheAuthorsMessage() throws Exception {
        Question q = question("5e1c00000000000000000102", Question.QuestionType.TEXT);
        q.validation = new QuestionValidation();
        q.validation.pattern = "[A-Z]{2}[0-9]{3}";
        q.validation.message = "Two letters, three digits";
        TextQuestion text = new TextQuestion(context());
        text.setQuestionAndAnswer(q, null);
        EditText input = (EditText) text.getView();

        input.setText("ab12");
        assertFalse(text.validate());
        assertEquals("Two letters, three digits", text.getErrorMessage());
        input.setText("AB123");
        assertTrue(text.validate());
        assertEquals("AB123", text.getResponse().stringResponse);
        // the question travels in its page's saved arguments
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(q);
    }

    @Test
    public void dropdownRowsShowTheFilteredChoicesAndAChoiceAfterABlankIsNotEmpty() throws Exception {
        Question q = question("5e1c00000000000000000111", Question.QuestionType.DROPDOWN, "Home", "Work", "School");
        for (Question.ChoiceObject c : q.choiceObjects) {
            c.styledText = "<b>" + c.text + "</b>";
        }
        DropdownQuestion dropdown = new DropdownQuestion(context());
        dropdown.setQuestionAndAnswer(q, null);
        AutoCompleteTextView input = (AutoCompleteTextView) dropdown.getView();
        ListAdapter rows = input.getAdapter();
        ((Filterable) rows).getFilter().filter("Wo");
        for (long end = System.currentTimeMillis() + 10000; rows.getCount() != 1 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(1, rows.getCount());
        assertEquals("Work", ((TextView) rows.getView(0, null, new FrameLayout(context()))).getText().toString());

        // an optional dropdown left blank, then answered
        assertTrue(dropdown.validate());
        input.setText("Work");
        assertTrue(dropdown.validate());
        QuestionAnswer answer = dropdown.getResponse();
        assertEquals(1.0, answer.numberResponse, 0);
        assertNull(answer.emptyResponse);
    }

    @Test
    public void dateBeforeTheFirstAllowedDayIsRefused() {
        Question q = question("5e1c00000000000000000113", Question.QuestionType.DATE);
        q.dateSettings = new QuestionDateTimeRange();
        q.dateSettings.min = "01-01-2000";
        DateQuestion date = new DateQuestion(context());
        date.setQuestionAndAnswer(q, null);
        android.view.View view = date.getView();
        ((android.widget.Spinner) view.findViewById(R.id.month_dropdown)).setSelection(12);
        ((EditText) view.findViewById(R.id.day)).setText("31");
        ((EditText) view.findViewById(R.id.year)).setText("1999");

        assertFalse(date.validate());
        assertEquals("Date cannot be earlier than: 01-01-2000", date.getErrorMessage());
        ((EditText) view.findViewById(R.id.year)).setText("2000");
        assertTrue(date.validate());
        assertEquals("2000-12-31", date.getResponse().stringResponse);
    }

    @Test
    public void phoneExtensionMustBeANumber() {
        PhoneQuestion phone = new PhoneQuestion(context());
        phone.setQuestionAndAnswer(question("5e1c00000000000000000106", Question.QuestionType.PHONE_NUMBER), null);
        android.view.View view = phone.getView();
        ((EditText) view.findViewById(R.id.phone_phone)).setText("+15551234567");
        ((EditText) view.findViewById(R.id.phone_ext)).setText("-4");

        assertFalse(phone.validate());
        assertEquals(context().getString(R.string.invalid_ext), phone.getErrorMessage());
        ((EditText) view.findViewById(R.id.phone_ext)).setText("12");
        assertTrue(phone.validate());
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static Question question(String id, Question.QuestionType type, String... choices) {
        Question q = new Question();
        q._id = id;
        q.type = type;
        q.question = id;
        if (choices.length > 0) {
            q.choiceObjects = new ArrayList<>();
            for (String choice : choices) {
                Question.ChoiceObject c = new Question.ChoiceObject();
                c._id = choice;
                c.text = choice;
                q.choiceObjects.add(c);
            }
        }
        return q;
    }

    private static QuestionAnswer number(String id, double value) {
        QuestionAnswer a = new QuestionAnswer();
        a.id = id;
        a.numberResponse = value;
        return a;
    }

    private static QuestionAnswer choices(String id, Integer... indexes) {
        QuestionAnswer a = new QuestionAnswer();
        a.id = id;
        a.numberGroupResponse = indexes;
        return a;
    }
}
