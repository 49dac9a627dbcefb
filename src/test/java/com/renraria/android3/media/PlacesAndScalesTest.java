/*
 * Robolectric tests of the "Places and scales" survey: a place search on the location page, then
 * the slider, gauge and chart pages. The first test adds one place to the geo data client,
 * searches for it, and checks that the coordinates are shown and submitted. The second sends an
 * earlier sleep answer straight through the REST service so the chart has data. It then slides
 * each scale with slide, which calls the slider's listener as a finger would. Both tests end by
 * reading the stored answer from the backend through MediaRig.
 */
package com.renraria.android3.media;

import static com.renraria.android3.media.MediaRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.Places;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.service.objects.upstream.Submission.SurveyAnswer;
import com.renraria.android3.survey.screens.SurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import in.unicodelabs.kdgaugeview.KdGaugeView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlacesAndScalesTest {
    /**
     * Id under which the backend stores this survey's answers.
     */
    static final String SURVEY = "5e1b00000000000000000009";

    @Test
    public void aSearchedPlaceIsPinnedAndSentAsItsCoordinates() throws Exception {
        logInEnrolled();
        // One place with an id, name, address and coordinates at latitude 52.37, longitude 4.89,
        // which the search below should return.
        Places.getGeoDataClient(RuntimeEnvironment.getApplication())
                .addPlace("cafe-1", "Corner Cafe", "12 Main Street", new LatLng(52.37, 4.89));
        SurveyActivity survey = (SurveyActivity) openFromStart("Places and scales");
        assertEquals("Where did you have lunch?", question(survey));
        TextView feedback = view(survey, R.id.geo_feedback);
        assertEquals("No location selected.", feedback.getText().toString());

        AutoCompleteTextView search = view(survey, R.id.geo_search_input);
        search.requestFocus();
        // Part of the name, lower case, as a user might type it; waitFor then allows time for the
        // suggestion list to fill.
        search.setText("corner");
        waitFor(() -> search.getAdapter().getCount() == 1, "a place suggestion");
        // Calls the listener directly with position 0, the only suggestion; null parent and view
        // mean it must work from the position alone.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        run(200);
        assertTrue(feedback.getText().toString(), feedback.getText().toString().contains("52.37"));

        // Five taps pass the remaining pages before the review.
        for (int i = 0; i < 5; i++) {
            tap(survey, R.id.answer_button);
        }
        reviewAndSubmit(survey);
        JsonObject sent = questionAnswer(lastAnswerTo(SURVEY), "5e1c00000000000000000901");
        JsonArray coordinates = sent.getAsJsonObject("geoResponse").getAsJsonArray("coordinates");
        // Longitude comes first and latitude second, as in GeoJSON coordinates.
        assertEquals(4.89, coordinates.get(0).getAsDouble(), 1e-9);
        assertEquals(52.37, coordinates.get(1).getAsDouble(), 1e-9);
    }

    @Test
    public void scalesAreAnsweredByTheirSlidersAndTheChartShowsEarlierAnswers() throws Exception {
        // The token is kept for the direct REST call below.
        String token = logInEnrolled();
        // an earlier answer of 5 hours of sleep (the first survey's sleep_hours question)
        SurveyAnswer earlier = new SurveyAnswer(STUDY, "5e1b00000000000000000001");
        QuestionAnswer sleep = new QuestionAnswer();
        sleep.id = "5e1c00000000000000000103";
        sleep.numberResponse = 5.0;
        earlier.questions = Collections.singletonList(sleep);
        assertTrue(RenraRiaRestServiceProvider.getRestService().sendAnswer(token, STUDY, earlier).execute().isSuccessful());

        SurveyActivity survey = (SurveyActivity) openFromStart("Places and scales");
        // Leaves the location page unanswered.
        tap(survey, R.id.answer_button);

        assertEquals("How energetic do you feel?", question(survey));
        slide(view(survey, R.id.ss_seek_bar), 149);
        assertEquals("Full of energy", ((TextView) view(survey, R.id.ss_current_choice)).getText().toString());
        tap(survey, R.id.answer_button);

        assertEquals("How many glasses of water did you drink?", question(survey));
        SeekBar water = view(survey, R.id.ss_seek_bar);
        // Multiplying before dividing keeps more of the fraction in integer arithmetic: a max of
        // 15 gives 90/10 = 9, where 15/10*6 would give 6.
        slide(water, water.getMax() * 6 / 10);
        tap(survey, R.id.answer_button);

        assertEquals("How many weeks until your next holiday?", question(survey));
        SeekBar weeks = view(survey, R.id.ss_seek_bar);
        slide(weeks, weeks.getMax() / 2);
        KdGaugeView gauge = view(survey, R.id.gaugeScale);
        assertEquals(View.VISIBLE, gauge.getVisibility());
        // After the slide the gauge shows a value above zero.
        assertTrue(String.valueOf(gauge.getSpeed()), gauge.getSpeed() > 0);
        tap(survey, R.id.answer_button);

        assertEquals("Your sleep so far", question(survey));
        BarChart chart = view(survey, R.id.barChart);
        waitFor(() -> chart.getVisibility() == View.VISIBLE && chart.getData() != null, "the sleep chart");
        // The first bar's value equals the 5 hours sent before the survey opened.
        assertEquals(5f, chart.getData().getDataSets().get(0).getEntries().get(0).getY(), 0f);
        tap(survey, R.id.answer_button);

        reviewAndSubmit(survey);
        JsonObject sent = lastAnswerTo(SURVEY);
        assertEquals(4, questionAnswer(sent, "5e1c00000000000000000902").get("numberResponse").getAsInt());
        // the range answer is the fraction of the scale
        assertEquals(0.6, questionAnswer(sent, "5e1c00000000000000000903").get("floatingResponse").getAsDouble(), 1e-6);
    }

    /** Drags a slider to a value as a finger would: touch, move, lift. */
    private static void slide(SeekBar bar, int value) {
        // The listener is read from the shadow; setProgress alone would report the change with
        // fromUser false, so the extra onProgressChanged call delivers it with fromUser true,
        // between start and stop tracking as in a real drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onProgressChanged(bar, value, true);
        listener.onStopTrackingTouch(bar);
        run(100);
    }
}
