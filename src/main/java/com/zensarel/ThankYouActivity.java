/*
 * Shows a thank-you screen with the order total and two payment QR codes, and lets the user save
 * either code as a PNG in the public Pictures folder. The total comes from the launch extras, or
 * from saved state after recreation, and it is written back in onSaveInstanceState. Each QR bitmap
 * is loaded by Glide in the background and kept in a field. A save button records which bitmap and
 * file name to use, then runs the permission check, which saves right away or after the permission
 * result arrives. Back and the home button both open one reusable confirmation dialog instead of
 * leaving the screen directly.
 */
package com.zensarel;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class ThankYouActivity extends AppCompatActivity {

  /**
   * The one go-home dialog; it is kept so that a second copy is not opened while one is showing.
   */
  AlertDialog alertDialogMain;
  /**
   * The last toast shown; it is cancelled before a new one so messages replace each other rather
   * than queue.
   */
  private Toast toastMain;
  /**
   * Order total read in enterActivity and saved again in onSaveInstanceState, so it survives
   * rotation or process recreation.
   */
  double moneyTotal;
  /**
   * Request code that onRequestPermissionsResult matches to resume saving.
   */
  private static final int RC_Storage = 0;
  /**
   * Pending save target: set by a download button before the permission check, and read later in
   * saveBitmapAndShare, which may run only after the asynchronous permission result.
   */
  String fileName = null;
  /**
   * Filled by the Glide callbacks once decoding finishes; they stay null until then, so an early
   * tap on a save button ends in the "Error" toast.
   */
  Bitmap alipayBitmap, wechatBitmap;
  Bitmap imageBitmap = null;

  /**
   * Returns true for any bundle; a missing key gives a total of 0, so the activity finishes only
   * when it was launched with no extras at all.
   */
  private boolean enterActivity(Bundle bundle) {
    moneyTotal = bundle.getDouble(UnitClass.intentMoneyTotal, 0);
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_thank_you);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    ImageView itemImg = findViewById(R.id.itemImg);
    ImageView aliPayImg = findViewById(R.id.aliPayImg);
    ImageView weChatImg = findViewById(R.id.weChatImg);
    TextView aliPayBtn = findViewById(R.id.aliPayBtn);
    TextView aliPayDownloadBtn = findViewById(R.id.aliPayDownloadBtn);
    TextView weChatDownloadBtn = findViewById(R.id.weChatDownloadBtn);
    TextView moneyTxt = findViewById(R.id.moneyTxt);
    TextView goHomeBtn = findViewById(R.id.goHomeBtn);
    boolean isEnter = false;
    // A fresh launch reads the intent extras, while recreation reads the saved state, which holds
    // the total written in onSaveInstanceState.
    if (savedInstanceState == null) {
      Bundle bundle = getIntent().getExtras();
      if (bundle != null) isEnter = enterActivity(bundle);
    } else {
      isEnter = enterActivity(savedInstanceState);
    }
    // no data to show, close the activity
    if (!isEnter) {
      finish();
    } else {
      Glide.with(this)
              .load(R.drawable.icon_solo_logo)
              .apply(new RequestOptions()
                      .diskCacheStrategy(DiskCacheStrategy.ALL))
              .into(itemImg);
      // keep the QR bitmap so it can be saved later
      Glide.with(this)
              .asBitmap()
              .load(R.drawable.qr_alipay)
              .apply(new RequestOptions()
                      .diskCacheStrategy(DiskCacheStrategy.ALL))
              .into(new CustomTarget<Bitmap>() {
                // Keeps the decoded bitmap for saving as well as displaying it.
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                  alipayBitmap = resource;
                  aliPayImg.setImageBitmap(alipayBitmap);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
              });
      Glide.with(this)
              .asBitmap()
              .load(R.drawable.qr_wechat)
              .apply(new RequestOptions()
                      .diskCacheStrategy(DiskCacheStrategy.ALL))
              .into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                  wechatBitmap = resource;
                  weChatImg.setImageBitmap(wechatBitmap);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
              });
      // String concatenation of a double, so 12.5 shows as "Total: ¥12.5" and 10 as "Total:
      // ¥10.0".
      moneyTxt.setText("Total: ¥" + moneyTotal);
      aliPayDownloadBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The bitmap and file name are set together; the file name alone decides whether
          // saveBitmapAndShare reports the image as already saved.
          imageBitmap = alipayBitmap;
          fileName = "solo_formaggio_alipay";
          checkPermAndContinue();
        }
      });
      weChatDownloadBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          imageBitmap = wechatBitmap;
          fileName = "solo_formaggio_wechatpay";
          checkPermAndContinue();
        }
      });
      aliPayBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          try {
            // openWebPage throws when no app can open the link, and its message is shown as a
            // toast.
            UnitClass.openWebPage(ThankYouActivity.this, "https://qr.alipay.com/PAYMENT_CODE_PLACEHOLDER");
          } catch (Exception e) {
            showToast(e.getMessage());
            e.printStackTrace();
          }
        }
      });
      goHomeBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openGoHomeDialog();
        }
      });
    }
  }

  /**
   * Devices below API 23 grant storage permission at install, so they save directly. Newer ones
   * save only if the permission is already granted; otherwise the request continues in
   * onRequestPermissionsResult.
   */
  private void checkPermAndContinue() {
    // check android's current version for perms
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ContextCompat.checkSelfPermission(ThankYouActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        saveBitmapAndShare();
      } else {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_Storage);
      }
    } else {
      saveBitmapAndShare();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode) {
      case RC_Storage: {
        // An empty result array, which occurs when the request is interrupted, is treated the same
        // as a denial.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          saveBitmapAndShare();
        } else {
          showToast("Permission is required to save image.\nYou can also take screenshot");
        }
        return;
      }
    }
  }

  /**
   * Writes imageBitmap to Pictures/<app name>/<fileName>.png and asks the media scanner to index
   * it so it appears in gallery apps. An existing file is never overwritten; the user just sees
   * "Already saved!".
   */
  private void saveBitmapAndShare() {
    if ((imageBitmap != null) && (fileName != null)) {
      // save image in local storage
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
              .mkdirs();
      // path to Pictures/appName
      File sdCard = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
              .toString(), getString(R.string.app_name));
      sdCard.mkdirs();
      File file = new File(sdCard, this.fileName + ".png");
      if (file.exists()) {
        showToast("Already saved!");
      } else {
        // The stream closes even when writing or flushing fails.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
          imageBitmap
                  .compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
          fileOutputStream.flush();
          fileOutputStream.close();
          MediaScannerConnection.scanFile(
                  this,
                  new String[]{file.toString()},
                  new String[]{"image/png"},
                  null
          );
          showToast("Saved in Gallery!");
        } catch (IOException e) {
          e.printStackTrace();
          showToast("Error: " + e.getMessage());
          UnitClass.logMessage("Error: " + e.getMessage());
        }
      }
    } else {
      // Reached when the QR bitmap has not finished loading or no save button has been tapped yet.
      this.showToast("Error");
    }
  }

  // template for downloading an image from the web into Pictures/DIR_NAME
  private void saveImgFromWeb() {
    // Queues a system download over Wi-Fi or mobile data but not while roaming; a notification
    // appears when it completes, and the file lands under Pictures/DIR_NAME.
    File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/DIR_NAME/");

    if (!direct.exists()) {
      direct.mkdir();
    }

    DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

    Uri uri = Uri.parse("YOUR_LINK_THAT_POINTS_IMG_ON_WEBSITE");
    DownloadManager.Request request = new DownloadManager.Request(uri);
    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
            .setAllowedOverRoaming(false).setTitle("filename.jpg")
            .setMimeType("image/jpeg")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                    File.separator + "DIR_NAME" + File.separator + "filename.jpg");
    downloadManager.enqueue(request);
  }

  /**
   * Builds a new dialog when none exists or the previous one is no longer showing; a tap while it
   * is visible does nothing.
   */
  private void openGoHomeDialog() {
    if (alertDialogMain == null) {
      goHomeDialog();
    } else {
      if (!alertDialogMain.isShowing()) {
        goHomeDialog();
      }
    }
  }

  /**
   * The blue button only dismisses the dialog. The red button starts MainActivity with NEW_TASK
   * and CLEAR_TASK, which clears the whole back stack, including this screen.
   */
  private void goHomeDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View dialogView = View.inflate(this, R.layout.custom_dialog_txt, null);
    TextView blueBtn = dialogView.findViewById(R.id.blueItem),
            redBtn = dialogView.findViewById(R.id.redItem);
    blueBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        alertDialogMain.dismiss();
      }
    });
    redBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(ThankYouActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });
    builder.setView(dialogView);
    alertDialogMain = builder.create();
    alertDialogMain.show();
    // Window size and background are set after show(), once the dialog window has been created, so
    // the dialog spans the screen width and the layout's own shape shows through the transparent
    // background.
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(Objects.requireNonNull(alertDialogMain.getWindow()).getAttributes());
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    alertDialogMain.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    alertDialogMain.getWindow().setAttributes(layoutParams);
  }

  /**
   * Does not call super, so back never closes this screen directly; it goes through the same
   * confirmation dialog as the home button.
   */
  @Override
  public void onBackPressed() {
    openGoHomeDialog();
  }

  private void showToast(String txt) {
    if (toastMain != null) toastMain.cancel();
    toastMain = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
    toastMain.show();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stored under the same key enterActivity reads, so a restore gets back the same total.
    outState.putDouble(UnitClass.intentMoneyTotal, moneyTotal);
    super.onSaveInstanceState(outState);
  }
}
