package be.elmemex.amicimi;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;

/**
 * Profile photo: picked from the gallery or taken with the camera, saved as profile.png in the
 * imageDir directory (the file the social sign-in writes; the angel when there is none) and its
 * directory stored in UserData.picture. "steps" goes on to MedicalActivity (state "medical"),
 * "stepsLight" to the light flow's PIN (CodeActivity "code4Light"), "settings" closes.
 */
public class PictureActivity extends Activity {

    private static final int REQUEST_PICK = 1;
    private static final int REQUEST_CAMERA = 2;

    private String type;
    private ImageView pictureView;
    private Bitmap chosenBitmap;
    private File directory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_picture);

        type = getIntent().getStringExtra("type");
        if (type == null)
            type = "settings";

        directory = new ContextWrapper(getApplicationContext()).getDir("imageDir", Context.MODE_PRIVATE);
        pictureView = (ImageView) findViewById(R.id.imgProfile);
        File file = new File(directory, "profile.png");
        if (file.exists())
            pictureView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        else
            pictureView.setImageResource(R.drawable.angel);

        if (type.equals("steps") || type.equals("stepsLight")) {
            ((Button) findViewById(R.id.button1)).setText(getResources().getString(R.string.txt_next));
        }
    }

    /** doChoosePicture opens the system picker for an image */
    public void doChoosePicture(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK);
    }

    /** doTakePicture opens the camera; its small picture comes back in the "data" extra */
    public void doTakePicture(View view) {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
            return;
        Bitmap bitmap = null;
        try {
            if (requestCode == REQUEST_PICK && data.getData() != null) {
                try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
            } else if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
                bitmap = (Bitmap) data.getExtras().get("data");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            Toast.makeText(this, getResources().getString(R.string.txt_something_went_wrong), Toast.LENGTH_LONG).show();
            return;
        }
        chosenBitmap = bitmap;
        pictureView.setImageBitmap(chosenBitmap);
    }

    /** doSave writes profile.png (the chosen photo, or the angel when there is no picture yet) and goes on */
    public void doSave(View view) {
        File file = new File(directory, "profile.png");
        Bitmap bitmap = chosenBitmap;
        if (bitmap == null && !file.exists())
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.angel);
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getResources().getString(R.string.txt_something_went_wrong), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Like the social sign-in, the directory is stored; readers append "profile.png".
        UserData profile = AlarmDatabase.getInstance().getUserData();
        profile.setPicture(directory.getAbsolutePath());
        if (type.equals("steps"))
            profile.setState("medical");
        AlarmDatabase.getInstance().updateUserData(profile);

        Intent intent = null;
        if (type.equals("steps")) {
            intent = new Intent(this, MedicalActivity.class);
            intent.putExtra("type", "steps");
        } else if (type.equals("stepsLight")) {
            intent = new Intent(this, CodeActivity.class);
            intent.putExtra("type", "code4Light");
        }
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }
}
