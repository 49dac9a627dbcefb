/*
 * Lets a survey respondent attach one photo to a picture question, either from the camera or the
 * gallery, shows a rotatable thumbnail, and prepares the file sent with the answer. Camera and
 * gallery results reach gotResult through launchers registered on the fragment, and gotResult
 * passes the image to saveScaledBitmapFromPath, which downsamples it, applies EXIF rotation,
 * rewrites it as JPEG and records it in thisAnswer. thisAnswer holds the shared state:
 * originalPath is the first saved image, localAttachPath is the file to send, and angle is the
 * pending user rotation. The thumbnail is redrawn from originalPath turned by angle, while
 * rotateAndUpdate writes the rotated copy to a new file before the full-screen viewer opens and
 * when getResponse is called. getView must run before any result arrives, because it binds the
 * views those methods update.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.renraria.android3.RenraRiaFragment;
import com.renraria.android3.RenraRiaFragmentActivity;
import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.survey.screens.ImageViewerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PictureQuestion extends BaseInputQuestion {

    /**
     * Request codes are only local tags that gotResult switches on; the separate launchers, not
     * these values, decide which code each result gets.
     */
    private static final int REQ_IMAGE_CAPTURE = 4;
    private static final int REQ_IMAGE_FULLSCREEN = 3;
    private static final int REQ_IMAGE_SELECT = 5;
    private final ActivityResultLauncher<Intent> fullScreenImageResultLauncher;
    private final ActivityResultLauncher<Intent> photoCaptureResultLauncher;
    private final ActivityResultLauncher<Intent> imageSelectResultLauncher;
    private ImageButton attachmentBtn;
    private ImageView attachmentThumb;

    private ImageButton removeBtn;
    private ImageButton clockwise;
    private ImageButton counterclockwise;
    /**
     * Bound in getView to the private preferences file named by FILE_PATH; a camera capture path
     * is stored under the question id just before the camera launches.
     */
    private SharedPreferences.Editor editor;
    private static final String FILE_PATH = "filePath";
    /**
     * Set when the thumbnail opens the full-screen viewer and cleared by every gotResult call, so
     * further taps before the viewer returns start no second viewer.
     */
    private boolean blockFullscreen;
    private final RenraRiaFragment fragProvider;


    public PictureQuestion(Context context, RenraRiaFragment frag) {

        super(context);

        fragProvider = frag;

        // registerForActivityResult has to run before the fragment is started, so this object must
        // be built during fragment creation. The select launcher forwards only RESULT_OK results.
        fullScreenImageResultLauncher = frag.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The viewer's result only needs to clear blockFullscreen; gotResult does
                    // nothing else for this request code.
                    gotResult(REQ_IMAGE_FULLSCREEN, result.getData(), result.getResultCode());
                });

        photoCaptureResultLauncher = frag.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    gotResult(REQ_IMAGE_CAPTURE, result.getData(), result.getResultCode());
                });
        imageSelectResultLauncher = frag.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Cancelled picks are dropped here, so backing out of the gallery keeps any
                    // image already attached, unlike a cancelled capture, which gotResult clears.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        gotResult(REQ_IMAGE_SELECT, result.getData(), result.getResultCode());
                    }
                });
    }

    @Override
    public View getView() {
        View view = View.inflate(mContext, R.layout.question_image, null);
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        attachmentBtn = (ImageButton) view.findViewById(R.id.q_picture_button);
        removeBtn = (ImageButton) view.findViewById(R.id.q_remove_picture);
        clockwise = (ImageButton) view.findViewById(R.id.q_attachment_clockwise);
        counterclockwise = (ImageButton) view.findViewById(R.id.q_attachment_counterclockwise);
        attachmentThumb = (ImageView) view.findViewById(R.id.q_attachment_thumb);
        editor = mContext
                .getSharedPreferences(FILE_PATH, Context.MODE_PRIVATE)
                .edit();
        // Restores the thumbnail when the answer already holds an image, for example when the view
        // is rebuilt; it does nothing while originalPath is empty.
        placeImageFromFilePath();

        attachmentBtn.setOnClickListener(view1 -> userAttachImage());

        attachmentThumb.setOnClickListener(view12 -> {
            // Opens the viewer only when there is a file to show; rotateAndUpdate first writes the
            // rotated copy, so the viewer gets the image as the user turned it rather than the
            // unrotated file.
            if (thisAnswer.localAttachPath != null && !thisAnswer.localAttachPath.equals("") && !blockFullscreen) {
                rotateAndUpdate();
                blockFullscreen = true;
                Intent fullscreenIntent = new Intent(mContext, ImageViewerActivity.class);
                fullscreenIntent.putExtra("imageURL", thisAnswer.localAttachPath);
                fullScreenImageResultLauncher.launch(fullscreenIntent);
            }
        });

        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removal needs confirmation; the negative button has no listener, so cancel just
                // closes the dialog and keeps the image.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.confirm_remove_photo);
                builder.setPositiveButton(mContext.getString(R.string.remove_photo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        removeImageThumb();
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel), null);
                builder.show();

            }
        });

        clockwise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button hides itself and placeImageFromFilePath shows it again once the
                // redraw succeeds. Only angle changes here; no file is rewritten until
                // rotateAndUpdate runs, so taps simply add up, e.g. three clockwise taps give 270.
                clockwise.setVisibility(View.GONE);
                thisAnswer.angle += 90;
                placeImageFromFilePath();
            }
        });

        counterclockwise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                counterclockwise.setVisibility(View.GONE);
                thisAnswer.angle -= 90;
                placeImageFromFilePath();
            }
        });

        view.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Draws the thumbnail from originalPath rather than localAttachPath, turned by the pending
     * angle. If decoding yields null, the user is told and the whole attachment is cleared through
     * removeImageThumb.
     */
    private void placeImageFromFilePath() {
        if (thisAnswer.originalPath != null && !thisAnswer.originalPath.equals("")) {
            Bitmap image = getWindowBitmapFromPath(thisAnswer.originalPath);
            if (image != null) {
                attachmentThumb.setImageBitmap(image);
                attachmentThumb.setVisibility(View.VISIBLE);
                removeBtn.setVisibility(View.VISIBLE);
                clockwise.setVisibility(View.VISIBLE);
                counterclockwise.setVisibility(View.VISIBLE);
                attachmentBtn.setVisibility(View.GONE);
            } else {
                ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.rotated_image_not_found, Toast.LENGTH_SHORT, 3);
                removeImageThumb();
            }
        }
    }

    /**
     * Resets the answer to having no image, including the angle, and returns the controls to the
     * attach state. The image files themselves are left on disk.
     */
    private void removeImageThumb() {
        thisAnswer.localAttachPath = "";
        thisAnswer.originalPath = "";
        thisAnswer.angle = 0;
        attachmentThumb.setImageBitmap(null);
        attachmentThumb.setVisibility(View.GONE);
        removeBtn.setVisibility(View.GONE);
        attachmentBtn.setVisibility(View.VISIBLE);
        clockwise.setVisibility(View.GONE);
        counterclockwise.setVisibility(View.GONE);
    }

    private void userAttachImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(
                new CharSequence[]{
                        mContext.getString(R.string.take_photo),
                        mContext.getString(R.string.attach_photo)
                },
                (dialog, which) -> {
                    // Item 0 is take photo and item 1 is attach photo, matching the order of the
                    // array above.
                    switch (which) {
                        case 0: {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Ensure that there's a camera activity to handle the intent
                            if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    photoFile = createImageFile();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                // Continue only if the File was successfully created
                                if (photoFile != null) {

                                    Uri photoURI = FileProvider.getUriForFile(mContext,
                                            "com.renraria.android3.fileprovider", photoFile);
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    // gotResult finds the captured photo by reading
                                    // localAttachPath, so the path must be set before the camera
                                    // is launched.
                                    thisAnswer.localAttachPath = photoFile.getAbsolutePath();
                                    editor.putString(thisQuestion._id, thisAnswer.localAttachPath).apply();

                                    photoCaptureResultLauncher.launch(takePictureIntent);
                                }
                            } else {
                                ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.camera_error, Toast.LENGTH_SHORT, 3);
                            }
                            break;
                        }
                        case 1:
                            Intent attachIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Restricts the picker to images already present on the device.
                            attachIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            imageSelectResultLauncher.launch(attachIntent);
                            break;
                    }
                });
        builder.show();
    }


    /**
     * Creates an empty, uniquely named .jpg in the app's external Pictures folder; createTempFile
     * adds random characters after the timestamp prefix, so two files made in the same second
     * still differ. Throws IOException if the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_MW";
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
        );
    }

    /**
     * Builds the thumbnail bitmap. A bounds-only decode reads the size without pixels, then the
     * longer side is compared with the matching box side: the configured maximum height or the
     * screen width less 60 dp. For example, a 3000x4000 portrait photo against a 600 px height
     * samples by 4, giving 750x1000 before the rotation by angle.
     */
    private Bitmap getWindowBitmapFromPath(String path) {

        BitmapFactory.Options bmpFac = new BitmapFactory.Options();
        bmpFac.inJustDecodeBounds = true;
        Bitmap src = BitmapFactory.decodeFile(path, bmpFac);

        int srcHeight = bmpFac.outHeight;
        int srcWidth = bmpFac.outWidth;
        bmpFac.inJustDecodeBounds = false;

        //to make a thumbnail
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int desiredHeight = (int) mContext.getResources().getDimension(R.dimen.max_attach_thumb_height);
        int desiredWidth = size.x - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, mContext.getResources().getDisplayMetrics());
        int cropHeight = desiredHeight;
        int cropWidth = desiredWidth;

        if (srcHeight > srcWidth) {
            bmpFac.inSampleSize = calcSampleFactor(srcHeight, cropHeight);

        } else {
            bmpFac.inSampleSize = calcSampleFactor(srcWidth, cropWidth);
        }

        // A null result, for a missing or unreadable file, passes through RotateBitmap as null and
        // makes placeImageFromFilePath clear the attachment.
        src = BitmapFactory.decodeFile(path, bmpFac);

        // rotate the downsampled bitmap
        return RotateBitmap(src, thisAnswer.angle);

    }

    //does not return bitmap, only boolean for success
    private boolean saveScaledBitmapFromPath(String path, Uri imageUri) {

        // Reads the picked or captured image, downsamples it so the shorter side stays at least
        // 900 px when the source is that large, writes it as JPEG at quality 75 and records it in
        // thisAnswer. A null path selects the content Uri branch; otherwise the file at path is
        // read.
        BitmapFactory.Options bmpFac = new BitmapFactory.Options();
        bmpFac.inJustDecodeBounds = true;
        Bitmap src = null;

        // attach from gallery case
        if (path == null) {
            try {
                src = BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(imageUri), null, bmpFac);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // take picture case
        } else {
            src = BitmapFactory.decodeFile(path, bmpFac);
        }


        int srcHeight = bmpFac.outHeight;
        int srcWidth = bmpFac.outWidth;
        bmpFac.inJustDecodeBounds = false;

        int desiredMinSize = 900;

        // sample by the shorter side
        if (srcHeight > srcWidth) {
            // Sampling by the shorter side keeps it at or above 900: a 3024x4032 portrait photo
            // samples by 2 on 3024, giving 1512x2016.
            bmpFac.inSampleSize = calcSampleFactor(srcWidth, desiredMinSize);

        } else {
            bmpFac.inSampleSize = calcSampleFactor(srcHeight, desiredMinSize);
        }

        if (path == null) {
            try {
                // The Uri is opened a second time because the bounds-only pass has already read
                // the first stream.
                src = BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(imageUri), null, bmpFac);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            src = BitmapFactory.decodeFile(path, bmpFac);
        }
        if (src == null) {
            return false;
        }

        //need to rotate
        if (path != null) {
            // Only camera files are checked for EXIF orientation; other orientation values, or a
            // failure to read the tags, leave the bitmap as decoded.
            try {
                //if the path thre is an exif orientation, then rotate it
                ExifInterface exif = new ExifInterface(path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        src = RotateBitmap(src, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        src = RotateBitmap(src, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        src = RotateBitmap(src, 270);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {

            // A camera capture is overwritten in place with the scaled JPEG, while a gallery image
            // is copied into a new app file instead.
            String newImagePath = path;
            //the input was saved from the gallery, so save a copy in the app directory
            if (newImagePath == null) {
                File photoFile = createImageFile();
                newImagePath = photoFile.getAbsolutePath();
            }

            final FileOutputStream out = new FileOutputStream(newImagePath);
            src.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.flush();
            out.close();


            // Only the first saved image becomes originalPath, which later thumbnails and
            // rotations start from.
            if (thisAnswer.originalPath == null || thisAnswer.originalPath.equals("")) {
                thisAnswer.originalPath = newImagePath;
            }

            thisAnswer.localAttachPath = newImagePath;


        } catch (IOException e) {
            e.printStackTrace();
            // A failed write still redraws the thumbnail from whatever originalPath already holds.
            placeImageFromFilePath();
            return false;
        }

        placeImageFromFilePath();
        return true;
    }


    /**
     * Returns the largest power of two whose integer quotient of srcDimension stays at or above
     * desiredDimension. From 4000 toward 900 the loop stops at 8 (500), which is too small, so 4
     * (1000) is returned; 1800 toward 900 reaches 900 at factor 2 and returns 2. A source smaller
     * than the target returns 0, which BitmapFactory treats like 1.
     */
    private int calcSampleFactor(int srcDimension, int desiredDimension) {
        int dimensionFactor = 1;
        int dimension = srcDimension / dimensionFactor;
        while (dimension > desiredDimension) {
            dimensionFactor *= 2;
            dimension = srcDimension / dimensionFactor;
        }
        if (dimension == desiredDimension)
            return dimensionFactor;
        else {
            return dimensionFactor / 2;
        }
    }

    /**
     * Writes the original image, turned by the pending angle, to a new file and points
     * localAttachPath at it. The original is never changed, so each call starts from the same
     * pixels and applies the whole angle.
     */
    private void rotateAndUpdate() {

        // keep the angle below 360
        thisAnswer.angle = thisAnswer.angle % 360;

        BitmapFactory.Options bmpFac = new BitmapFactory.Options();
        Bitmap src;

        if (thisAnswer.originalPath != null && !thisAnswer.originalPath.equals("")) {
            //check if the original path exists
            File originalFile = new File(thisAnswer.originalPath);
            if (!originalFile.exists()) {
                ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.original_image_not_found, Toast.LENGTH_SHORT, 3);
                return;
            }
            bmpFac.inJustDecodeBounds = false;
            // Decoded at full stored size, which is already the scaled copy written by
            // saveScaledBitmapFromPath.
            src = BitmapFactory.decodeFile(thisAnswer.originalPath, bmpFac);
        } else {
            return;
        }
        src = RotateBitmap(src, thisAnswer.angle);
        try {

            File photoFile = createImageFile();
            String newImagePath = photoFile.getAbsolutePath();

            final FileOutputStream out = new FileOutputStream(newImagePath);
            src.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.flush();
            out.close();


            //the reference to the inflight image has changed so delete the old one
            if (!thisAnswer.localAttachPath.equals(thisAnswer.originalPath)) {
                File inflightImage = new File(thisAnswer.localAttachPath);
                inflightImage.delete();
            }

            thisAnswer.localAttachPath = newImagePath;


        } catch (IOException e) {
            e.printStackTrace();
            //just send the original photo
            return;
        }

        placeImageFromFilePath();
    }


    /**
     * Returns a rotated copy made through a Matrix, null for a null source, or the unrotated
     * source after warning the user on OutOfMemoryError.
     */
    private Bitmap RotateBitmap(Bitmap source, float angle) {
        if (source == null)
            return null;
        Bitmap retVal = null;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            retVal = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (java.lang.OutOfMemoryError e) {
            ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.picture_out_of_memory, Toast.LENGTH_SHORT, 3);
            return source;
        }
        return retVal;
    }

    /**
     * Handles each launcher's result, and every call re-enables the full-screen viewer. Failures
     * show a toast, and any non-OK result other than the viewer's removes the whole attachment, so
     * a cancelled capture also drops any image attached earlier.
     */
    public void gotResult(int requestCode, Intent data, int resultCode) {
        boolean failedAttach = false;
        blockFullscreen = false;
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {

                case REQ_IMAGE_SELECT:

                    if (data != null && data.getData() != null) {
                        if (!saveScaledBitmapFromPath(null, data.getData())) {
                            failedAttach = true;
                        }
                    } else {
                        failedAttach = true;
                    }

                    if (failedAttach) {
                        ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.attach_image_error, Toast.LENGTH_SHORT, 3);
                    }

                    break;
                case REQ_IMAGE_CAPTURE:

                    // An empty path means no capture file was recorded before launch, so there is
                    // nothing to read.
                    if (thisAnswer.localAttachPath == null || thisAnswer.localAttachPath.equals("")) {
                        failedAttach = true;
                    } else {
                        if (!saveScaledBitmapFromPath(thisAnswer.localAttachPath, null)) {
                            failedAttach = true;
                        }
                    }

                    if (failedAttach) {
                        ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.camera_error, Toast.LENGTH_SHORT, 3);
                    }

                    break;
                case REQ_IMAGE_FULLSCREEN:
                    break;
            }
        } else {
            if (requestCode != REQ_IMAGE_FULLSCREEN) {
                removeImageThumb();
            }
        }
    }

    @Override
    public QuestionAnswer getResponse() {
        // rotateAndUpdate runs here so that localAttachPath holds the user's final rotation when
        // the answer is returned.
        thisAnswer.responseType = "stringResponse";
        rotateAndUpdate();
        return thisAnswer;
    }

    @Override
    public QuestionAnswer getBlankResponse() {
        // Clears only stringResponse; the image paths and angle stay as they are.
        thisAnswer.responseType = "stringResponse";
        thisAnswer.stringResponse = "";
        return thisAnswer;
    }

    @Override
    public boolean validate() {
        // An empty path fails only required questions; an optional one passes and is marked
        // emptyResponse, while an attached image resets that flag to null.
        if (thisQuestion.required && (thisAnswer.localAttachPath == null || thisAnswer.localAttachPath.equals("")))
            return false;
        if (!thisQuestion.required && (thisAnswer.localAttachPath == null || thisAnswer.localAttachPath.equals(""))) {
            thisAnswer.emptyResponse = true;
            return true;
        }
        thisAnswer.emptyResponse = null;
        return true;
    }

    @Override
    public String getErrorMessage() {
        return mContext.getResources().getString(R.string.answer_needed);
    }

}
