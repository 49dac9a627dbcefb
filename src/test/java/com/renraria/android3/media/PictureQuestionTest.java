/*
 * Walks a survey's picture question end to end: the attachment choice dialog, the camera or
 * gallery result, the thumbnail and rotation controls, submission, and the file the server stores.
 * The statically imported MediaRig helpers log in an enrolled user, open the survey, hand back
 * activity results and read what the server received. pickFromGallery wraps the gallery half so
 * that two tests share it. The camera test writes its JPEG into the file behind the capture URI
 * itself, and the gallery test serves its JPEG through a registered content-resolver stream.
 */
package com.renraria.android3.media;

import static com.renraria.android3.media.MediaRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.renraria.android3.R;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.survey.screens.ImageViewerActivity;
import com.renraria.android3.survey.screens.SurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PictureQuestionTest {

    @Test
    public void aPhotoFromTheCameraIsRotatedUploadedAndItsUrlSentWithTheAnswers() throws Exception {
        logInEnrolled();
        // a camera app on the device
        AppDriver.addCamera(MediaStore.ACTION_IMAGE_CAPTURE);

        SurveyActivity survey = (SurveyActivity) openFromStart("Photo, video and voice");
        assertEquals("Take a photo of your breakfast", question(survey));
        view(survey, R.id.q_picture_button).performClick();
        AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = choose.getListView();
        // Item 0 of the choice list is the camera: the next started intent is expected to be an
        // image capture.
        items.performItemClick(items.getChildAt(0), 0, 0);

        // the camera writes its photo where it was told to
        ShadowActivity.IntentForResult started = startedForResult(survey);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is handed a content URI rather than a file path; the test writes to the file
        // in the app's external Pictures directory named by the URI's last path segment.
        assertEquals("content", output.getScheme());
        // The capture is a 1200x900 JPEG at quality 90, and it has to be written before the result
        // is delivered because the result carries no data.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // (the file behind the provider's URI: Robolectric on Java 17 can't open its descriptor)
        File shot = new File(survey.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Files.write(shot.toPath(), jpeg.toByteArray());
        // The data intent is null, as with a camera given EXTRA_OUTPUT, so the app must find the
        // picture through the URI it chose.
        answer(survey, started, Activity.RESULT_OK, null);

        // With a picture attached, the thumbnail shows and the picture button hides.
        assertEquals(View.VISIBLE, view(survey, R.id.q_attachment_thumb).getVisibility());
        assertEquals(View.GONE, view(survey, R.id.q_picture_button).getVisibility());
        // One clockwise turn; the rotate control stays visible afterwards, and the angle sent
        // later is 90.
        view(survey, R.id.q_attachment_clockwise).performClick();
        run(100);
        assertEquals(View.VISIBLE, view(survey, R.id.q_attachment_clockwise).getVisibility());

        // the other pages are left unanswered
        tap(survey, R.id.answer_button);
        tap(survey, R.id.answer_button);
        tap(survey, R.id.answer_button);
        tap(survey, R.id.answer_button);
        reviewAndSubmit(survey);

        // The answer is looked up first by the survey id and then by the picture question's id
        // within it.
        JsonObject sent = questionAnswer(lastAnswerTo("5e1b00000000000000000008"), "5e1c00000000000000000801");
        String url = sent.get("stringResponse").getAsString();
        // The URL must point at the local test server's /files/ path on any port and end in .jpg;
        // the URL itself is the failure message.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/files/.+\\.jpg"));
        // The single clockwise press travels with the answer as 90.
        assertEquals(90, sent.get("angle").getAsInt());
        // The server's record for the URL must call it a picture and show a positive size, so the
        // bytes really arrived.
        JsonObject file = storedFile(url);
        assertEquals("picture", file.get("kind").getAsString());
        assertTrue(file.get("size").getAsInt() > 0);
    }

    @Test
    public void aPictureFromTheGalleryIsCopiedAndUploadedWithTheAnswers() throws Exception {
        logInEnrolled();
        SurveyActivity survey = (SurveyActivity) openFromStart("Photo, video and voice");
        ShadowActivity.IntentForResult pick = pickFromGallery(survey);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery request is a pick over the external image media collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // pickFromGallery has already delivered the result, so the thumbnail is showing before any
        // page is turned.
        assertEquals(View.VISIBLE, view(survey, R.id.q_attachment_thumb).getVisibility());

        for (int page = 0; page < 4; page++) {
            tap(survey, R.id.answer_button);
        }
        reviewAndSubmit(survey);
        String url = questionAnswer(lastAnswerTo("5e1b00000000000000000008"), "5e1c00000000000000000801").get("stringResponse").getAsString();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/files/.+\\.jpg"));
        assertEquals("picture", storedFile(url).get("kind").getAsString());
        assertTrue(storedFile(url).get("size").getAsInt() > 0);
    }

    @Test
    public void tappingTheAttachedPictureOpensItFullScreen() throws Exception {
        logInEnrolled();
        SurveyActivity survey = (SurveyActivity) openFromStart("Photo, video and voice");
        pickFromGallery(survey);
        view(survey, R.id.q_attachment_thumb).performClick();

        ShadowActivity.IntentForResult fullScreen = startedForResult(survey);
        // The full-screen intent carries a path to an existing local file in imageURL, so the
        // gallery picture was copied into a file rather than kept as a content URI.
        assertTrue(new File(fullScreen.intent.getStringExtra("imageURL")).isFile());
        // start runs the intent's activity, which must be ImageViewerActivity; its image appears
        // asynchronously, hence the wait for a drawable, and the error view must stay gone.
        Activity viewer = start(fullScreen.intent);
        assertTrue(viewer instanceof ImageViewerActivity);
        ImageView image = viewer.findViewById(R.id.image_viewer_image);
        waitFor(() -> image.getDrawable() != null, "the picture full screen");
        assertEquals(View.GONE, viewer.findViewById(R.id.image_viewer_error).getVisibility());
    }

    /** Chooses "attach" and hands back a 1600x1200 JPEG as the gallery does: a media store Uri. */
    private static ShadowActivity.IntentForResult pickFromGallery(SurveyActivity survey) {
        view(survey, R.id.q_picture_button).performClick();
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Item 1 of the choice list is the gallery.
        items.performItemClick(items.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult pick = startedForResult(survey);
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The media-store URI has no real row behind it; the shadow content resolver answers it
        // with the JPEG bytes, and the supplier builds a new stream on each open, so the app can
        // read it more than once.
        Uri chosen = Uri.parse("content://media/external/images/media/42");
        shadowOf(survey.getContentResolver()).registerInputStreamSupplier(chosen, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The result intent carries the chosen URI as its data, as a gallery pick does.
        answer(survey, pick, Activity.RESULT_OK, new Intent().setData(chosen));
        return pick;
    }
}
