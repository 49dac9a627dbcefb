/*
 * Manages one image attached to a question. The user can take a photo with the camera or pick one
 * from the gallery, and the result is downscaled and written as a JPEG. The image is then shown as
 * a thumbnail that can be rotated in 90-degree steps, removed, or opened full screen. Three
 * activity-result launchers route their results into gotResult, which calls
 * saveScaledBitmapFromPath to fill filePath and originalFilePath. The thumbnail is only ever
 * decoded from originalFilePath and rotated in memory by currentAngle. The rotation is written to
 * a new file only by rotateAndUpdate, which runs when the thumbnail is opened full screen or when
 * getAttachment is called.
 */
package com.renraria.android3.utilities;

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
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.renraria.android3.RenraRiaFragmentActivity;
import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.survey.screens.ImageViewerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AttachmentHandler {
    private final Context mContext;
    /**
     * Supplies the fragment that registers all three launchers, so their results arrive through
     * that fragment.
     */
    private final FragActForResult fragProvider;

    private final ImageButton attachmentBtn;
    private final ImageButton removeBtn;
    private final ImageButton clockwise;
    private final ImageButton counterclockwise;
    private final ActivityResultLauncher<Intent> fullScreenImageResultLauncher;
    private final ActivityResultLauncher<Intent> photoCaptureResultLauncher;
    private final ActivityResultLauncher<Intent> imageSelectResultLauncher;

    private final ImageView attachmentThumb;
    /**
     * Path of the latest JPEG, which getAttachment returns. It is an empty string when nothing is
     * attached and is never null after construction.
     */
    private String filePath;
    /**
     * First scaled JPEG that was saved. Every rotation starts from this file, so rotating again
     * and again never re-encodes a copy that is already rotated.
     */
    private String originalFilePath;
    /**
     * Degrees of rotation, which change by plus or minus 90 on each tap and can leave 0..359 until
     * rotateAndUpdate applies %. Java's % keeps the sign, so -90 stays -90, which Matrix turns the
     * same way as 270.
     */
    private int currentAngle;
    /**
     * Writes to the shared-preferences file named by FILE_PATH, keyed by questionId.
     */
    private final SharedPreferences.Editor editor;
    private final String questionId;

    public static final String FILE_PATH = "filePath";
    /**
     * Request codes passed as whichRequest to gotResult, one for each launcher.
     */
    public static final int REQ_IMAGE_CAPTURE = 0;
    public static final int REQ_IMAGE_SELECT = 1;
    public  static final  int REQ_IMAGE_FULLSCREEN = 2;
    /**
     * Set when the viewer is launched and cleared by any call to gotResult, so repeated taps on
     * the thumbnail don't start several viewers.
     */
    private boolean blockFullscreen;

    public AttachmentHandler(Context context, View introLayout, Question.AttachmentType attachmentType, FragActForResult fragActForResult, String persistedFilePath, final String persistedOriginalFilePath, int persistedAngle, String id) {
        mContext = context;
        fragProvider = fragActForResult;
        attachmentBtn = introLayout.findViewById(R.id.q_question_attach_btn);
        removeBtn = introLayout.findViewById(R.id.q_attachment_remove);
        clockwise = introLayout.findViewById(R.id.q_attachment_clockwise);
        counterclockwise = introLayout.findViewById(R.id.q_attachment_counterclockwise);


        // Launchers are registered in the constructor because registerForActivityResult must be
        // called before the fragment is started. The viewer and camera pass every result to
        // gotResult; the picker passes only RESULT_OK.
        fullScreenImageResultLauncher = fragActForResult.getQuestionFragment().registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    gotResult(REQ_IMAGE_FULLSCREEN, result.getData(), result.getResultCode());
                }
        );

        photoCaptureResultLauncher = fragActForResult.getQuestionFragment().registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    gotResult(REQ_IMAGE_CAPTURE, result.getData(), result.getResultCode());
                }
        );

        imageSelectResultLauncher = fragActForResult.getQuestionFragment().registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if(result.getResultCode() == Activity.RESULT_OK) {

                        gotResult(REQ_IMAGE_SELECT, result.getData(), result.getResultCode());

                    }
                }
        );

        attachmentThumb = introLayout.findViewById(R.id.q_attachment_thumb);
        // Null persisted paths become "", so the equals("") checks elsewhere need no null check.
        filePath = persistedFilePath == null ? "" : persistedFilePath;
        originalFilePath = persistedOriginalFilePath == null ? "" : persistedOriginalFilePath;
        currentAngle = persistedAngle;
        editor = context.getSharedPreferences(FILE_PATH, Context.MODE_PRIVATE).edit();
        questionId = id;

        // Restores the thumbnail from the persisted paths and angle. It does nothing when there is
        // no original path.
        placeImageFromFilePath();

        // listeners
        attachmentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userAttachImage();
            }
        });

        attachmentThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when nothing is attached or while a viewer launch is pending.
                if(filePath == null  ||filePath.equals("") || blockFullscreen) {
                    return;
                }
                //persist the changes so the the fullscreen version will load the updated
                rotateAndUpdate();
                blockFullscreen = true;
                Intent fullScreenIntent = new Intent(mContext, ImageViewerActivity.class);
                // The viewer gets the path of the freshly rotated file, not the original.
                fullScreenIntent.putExtra("imageURL", filePath);
                fullScreenImageResultLauncher.launch(fullScreenIntent);
            }
        });

        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.confirm_remove_photo);
                // The attachment is cleared only after the user confirms. Files already written
                // stay on disk.
                builder.setPositiveButton(mContext.getString(R.string.remove_photo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                // The angle changes only in memory here. placeImageFromFilePath decodes the
                // original again, rotates it by the new angle and shows this button again, and no
                // file is written until rotateAndUpdate.
                clockwise.setVisibility(View.GONE);
                currentAngle = currentAngle + 90;
                placeImageFromFilePath();
            }
        });

        counterclockwise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                counterclockwise.setVisibility(View.GONE);
                currentAngle = currentAngle - 90;
                placeImageFromFilePath();
            }
        });

        //show after others are loaded
        introLayout.setVisibility(View.VISIBLE);
        attachmentBtn.setImageResource(R.drawable.ic_btn_picture);
    }

    /**
     * This becomes true as soon as a camera capture is launched, because filePath is set before
     * the camera returns. A cancelled capture resets it.
     */
    public boolean hasAttachment() {
        return !filePath.equals("");
    }

    public String getAttachment() {
        //persist the changes if any changes were made but not yet persisted
        rotateAndUpdate();
        return  filePath;
    }

    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public int getCurrentAngle() {
        return currentAngle;
    }

    public void onPause() {
        // Drops the bitmap reference while paused. onResume decodes it again from
        // originalFilePath.
        attachmentThumb.setImageBitmap(null);
    }

    public void onResume() {
        placeImageFromFilePath();
    }

    public void placeImageFromFilePath() {
        // Nothing happens with no original. If decoding fails, for example because the file is
        // gone, a toast is shown and the handler returns to the no-attachment state.
        if(originalFilePath != null && !originalFilePath.equals("")) {
            Bitmap thumb = getWindowBitmapFromPath(originalFilePath);
            if(thumb != null) {
                attachmentThumb.setImageBitmap(thumb);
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
     * Returns to the no-attachment state in memory only. The preferences entry and the files on
     * disk are left as they are.
     */
    private void removeImageThumb() {
        filePath = "";
        originalFilePath = "";
        currentAngle = 0;
        attachmentThumb.setImageBitmap(null);
        attachmentThumb.setVisibility(View.GONE);
        removeBtn.setVisibility(View.GONE);
        attachmentBtn.setVisibility(View.VISIBLE);
        clockwise.setVisibility(View.GONE);
        counterclockwise.setVisibility(View.GONE);
    }

    private void userAttachImage() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(new CharSequence[]
                        {mContext.getString(R.string.take_photo), mContext.getString(R.string.attach_photo)},
                (dialog, which) -> {
                    // which is the index into the items above: 0 takes a photo, 1 picks from the
                    // gallery.
                    switch (which) {
                        case 0:
                            // Take photo
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File photoFile = createDestinationFile();
                            // Needs both an app that can handle the capture intent and a writable
                            // directory. Otherwise it shows a toast and leaves filePath unchanged.
                            if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null && photoFile != null) {
                                // filePath is set before launch because the camera writes into
                                // this file, and gotResult reads it back for REQ_IMAGE_CAPTURE.
                                filePath = photoFile.getAbsolutePath();
                                editor.putString(questionId, filePath).apply();
                                // The camera gets a content URI from FileProvider. The authority
                                // string must match the provider the app declares, or
                                // getUriForFile throws.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, "com.renraria.android3.fileprovider", photoFile));
                                photoCaptureResultLauncher.launch(takePictureIntent);
                            } else {
                                ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.camera_error, Toast.LENGTH_SHORT, 3);
                            }
                            break;

                        case 1:
                            //Attach photo
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Asks the picker to offer only images stored on the device.
                            photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            imageSelectResultLauncher.launch(photoPickerIntent);
                            break;
                    }
                });
        builder.show();
    }

    private File createDestinationFile() {
        // Stays null when storage is neither mounted nor mounted read-only, and the method then
        // returns null.
        File directory = null;
        // check for standard or media-only storage and get file/directory
        switch (Environment.getExternalStorageState()) {
            case Environment.MEDIA_MOUNTED:
                directory = new File(Environment.getExternalStorageDirectory() + "/renraria/pictures");
                break;

            case Environment.MEDIA_MOUNTED_READ_ONLY:
                // When external storage is read-only, the app's internal files directory is used
                // instead.
                directory = new File(mContext.getFilesDir().getAbsolutePath() + "/renraria/pictures");
                break;
        }

        if(directory == null)
            return  null;

        // exists() is checked first because mkdirs() returns false for a directory that already
        // exists.
        if(directory.exists() || directory.mkdirs()) {
            // The name resolves only to the second. Two calls within one second return the same
            // path, which the delete check in rotateAndUpdate allows for.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String fileName = timeStamp + "_MW.jpg";
            return new File(directory, fileName);
        } else {
            return  null;
        }
    }

    public void gotResult(int whichRequest, Intent data, int resultCode) {
        // Cleared for every result, not just for the viewer.
        blockFullscreen = false; //ensure that fullscreen has returned.

        switch (resultCode) {
            case Activity.RESULT_OK: {
                switch (whichRequest) {

                    case REQ_IMAGE_SELECT:
                        // A picked image is copied as a scaled JPEG into a new file in the
                        // pictures directory.
                        if (data == null || data.getData() == null || !saveScaledBitmapFromPath(null, data.getData()))
                        ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.attach_image_error, Toast.LENGTH_SHORT, 3);
                        break;

                    case REQ_IMAGE_CAPTURE:
                        // A camera capture is scaled and rewritten in place at filePath, the path
                        // set before launch.
                        if (filePath.equals("") || !saveScaledBitmapFromPath(filePath, null))
                        ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.camera_error, Toast.LENGTH_SHORT, 3);
                        break;

                    case REQ_IMAGE_FULLSCREEN:

                        break;
                    default:
                }
                break;
            }
            // A non-OK result from the camera, such as a cancelled capture, clears the attachment,
            // including the filePath set before launch. A viewer result never changes the
            // attachment.
            default:
                if (whichRequest != REQ_IMAGE_FULLSCREEN) {
                    removeImageThumb();
                }
        }
    }

    /* BITMAP HANDLING */
    private Bitmap getWindowBitmapFromPath(String path) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first pass reads only the dimensions, not the pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        final int photoHeight = bmOptions.outHeight;
        final int photoWidth = bmOptions.outWidth;
        bmOptions.inJustDecodeBounds = false;

        // Determine how much to scale down the image
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int maxThumbHeight = (int) mContext.getResources().getDimension(R.dimen.max_attach_thumb_height);
        int marginDp = 60;
        // The 60dp margin is converted to pixels. At density 3 that is 180 px, so a screen 1080 px
        // wide gives a maximum thumbnail width of 900.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, mContext.getResources().getDisplayMetrics());
        int maxThumbWidth = size.x - px;
        // The longer side sets the limit: a portrait image is checked against the thumbnail
        // height, and a landscape or square one against the width.
        if(photoHeight > photoWidth) {
            bmOptions.inSampleSize = calcSampleFactor(photoHeight, maxThumbHeight);
        } else {
            bmOptions.inSampleSize = calcSampleFactor(photoWidth, maxThumbWidth);
        }

        // Decode the image file into a Bitmap sized to fill the view
        Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);

        // The rotation applies only to the bitmap shown. The file on disk is not changed.
        return RotateBitmap(bitmap, currentAngle);
    }

    private boolean saveScaledBitmapFromPath(String cameraPath, Uri mediaStorePath) {
        /* Get the dimensions of the bitmap */
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        Bitmap saveBitmap;

        if(cameraPath != null) {
            BitmapFactory.decodeFile(cameraPath, bmOptions);
        } else {
            try {
                // The bounds pass reads the stream to its end, so the second decode below opens a
                // new one.
                BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(mediaStorePath), null, bmOptions);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        final int photoHeight = bmOptions.outHeight;
        final int photoWidth = bmOptions.outWidth;
        bmOptions.inJustDecodeBounds = false;

        /* Determine how much to scale down the image */
        if(photoHeight > photoWidth) {
            bmOptions.inSampleSize = calcSampleFactor(photoWidth, 900);
        } else {
            bmOptions.inSampleSize = calcSampleFactor(photoHeight, 900);
        }

        // Decode the image file into a Bitmap sized to fill the view
        if(cameraPath != null) {
            saveBitmap = BitmapFactory.decodeFile(cameraPath, bmOptions);
        } else {
            try {
                saveBitmap = BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(mediaStorePath), null, bmOptions);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        // decode returns null for data it cannot read, and the caller then shows an error toast.
        if(saveBitmap == null) {
            return false;
        }

        // Apply the camera's EXIF orientation to the bitmap
        if(cameraPath != null) {
            try {
                ExifInterface original = new ExifInterface(cameraPath);
                int rawDegree = original.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotations are handled; other orientation values, such as
                // mirrored ones, leave the bitmap unchanged. An IOException while reading EXIF
                // still lets the unrotated image be saved.
                switch (rawDegree) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        saveBitmap = RotateBitmap(saveBitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        saveBitmap = RotateBitmap(saveBitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        saveBitmap = RotateBitmap(saveBitmap, 270);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            //write the bitmap to a new jpg
            File destination = cameraPath != null ? new File(cameraPath) : createDestinationFile();
            if(destination == null) {
                return false;
            }
            String newPath = destination.getAbsolutePath();
            FileOutputStream fileOutputStream = new FileOutputStream(newPath);
            saveBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            //If this is the original extracted jpg, save this path for future modifications, plus set as current path
            if(originalFilePath == null || originalFilePath.equals("")) {
                originalFilePath = newPath;
            }
            filePath = newPath;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Finds the largest power of two that keeps photoSize/factor at least displaySize. For 4000
     * against 900 the quotient goes 4000, 2000, 1000, 500; 500 is below 900, so it returns 4. For
     * 1800 the quotient hits 900 exactly, so it returns 2. A photo smaller than displaySize gives
     * 0, which BitmapFactory treats as 1.
     */
    private int calcSampleFactor(int photoSize, int displaySize) {
        int scaleFactor = 1;
        int currentResult = photoSize / scaleFactor;
        while (currentResult > displaySize) {
            scaleFactor *= 2;
            currentResult = photoSize / scaleFactor;
        }
        return currentResult == displaySize ? scaleFactor : scaleFactor / 2;
    }

    private void rotateAndUpdate() {


        Bitmap temp;
        // Brings the angle back within one full turn before it is written, for example 450 becomes
        // 90.
        currentAngle %= 360;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if(originalFilePath != null) {
            // If the original is missing, a toast is shown and filePath stays as it was.
            if(!new File(originalFilePath).exists()) {
                ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.original_image_not_found, Toast.LENGTH_SHORT, 3);
            } else {
                options.inJustDecodeBounds = false;
                // Decodes the original at full size with no sampling; it is already the scaled
                // JPEG.
                temp = BitmapFactory.decodeFile(originalFilePath, options);
                temp = RotateBitmap(temp, currentAngle);

                try {
                    // Each call writes a new file from createDestinationFile.
                    String newPath = createDestinationFile().getAbsolutePath();
                    FileOutputStream fileOutputStream = new FileOutputStream(newPath);
                    temp.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    //If this is a modification of an existing image, only keep the unmodified version
                    if(!filePath.equals(originalFilePath) && !filePath.equals(newPath)) {
                        new File(filePath).delete();
                    }
                    filePath = newPath;
                    // Refreshes the thumbnail, which comes from the original plus the angle and so
                    // shows the same picture.
                    placeImageFromFilePath();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the input unchanged when it is null or when rotation runs out of memory. Filtering
     * is on to smooth the rotated pixels.
     */
    private Bitmap RotateBitmap(Bitmap photo, float angle) {
        if(photo == null)
            return null;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.picture_out_of_memory, Toast.LENGTH_SHORT, 3);
        }

        return photo;
    }

    public interface FragActForResult {
        Fragment getQuestionFragment();
    }
}
