/*
 * Runs a full-screen zooming camera screen where the preview is drawn through a GPU filter chain
 * (digital scale, colour tint, saturation, exposure) whose output also feeds photo capture and
 * video recording. onCreate wires the views and restores saved settings. onResume opens the
 * camera, rebuilds the GPU view and filters, and starts the clock, compass, focus timer and
 * accelerometer; onPause stops them and saves the settings again. Focus comes from device movement
 * followed by a second of stillness, or from a touch on the preview in manual mode. Location
 * permission and settings gate the compass's sun and moon markers and the rise, transit and set
 * times, and a local broadcast can trigger an interstitial ad at most once per 30 seconds.
 */
package com.obsazo.telescope;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obsazo.telescope.utils.AppManager;
import com.obsazo.telescope.utils.CameraLoader;
import com.obsazo.telescope.utils.Compass;
import com.obsazo.telescope.utils.CustomTypefaceSpan;
import com.obsazo.telescope.utils.FileManager;
import com.obsazo.telescope.utils.GPUImageMonochromeFilter;
import com.obsazo.telescope.utils.SunMoonCalculator;
import com.obsazo.telescope.utils.UserDefaults;
import com.obsazo.telescope.widgets.RollerView;
import com.obsazo.telescope.widgets.Typefaces;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The activity is itself the click listener for most buttons and the accelerometer listener. It
 * also implements the seek-bar listener interface, but both seek bars get their own listeners in
 * onCreate.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SensorEventListener {

    /**
     * Upper bound for currentZoom. zoomIn clamps to the range 1.0 to 45.0, and the part above the
     * camera's largest hardware ratio is made up by the GPU scale filter.
     */
    private static final float TOTAL_ZOOM = 45.0f;

    /**
     * Request codes tell onRequestPermissionsResult which action to retry or which message to
     * show. REQUEST_CHECK_SETTINGS routes the location-settings dialog result to onActivityResult.
     */
    private static final int CAMERA_REQUEST_CODE = 100;
    private static final int MICROPHONE_REQUEST_CODE = 101;
    private static final int LOCATION_REQUEST_CODE = 102;
    private static final int INFO_LOCATION_REQUEST_CODE = 103;
    private static final int REQUEST_CHECK_SETTINGS = 104;

    private GPUImageView mGPUImageView;
    private ImageView btnAuto, btnDaylight, btnFluorescent, btnIncandescent, btnCloudy;
    private ImageView btnCapture, btnRecord, imgGallery, btnFlash, btnFocus;
    private ImageView btnTarget;
    private Group imgTarget, laySunMoon;

    private File recordFile;

    private TextView txtDate;

    private View divSun, divMoon;

    private boolean showTarget;
    private boolean autoFocusEnabled = true;
    /**
     * Device rotation snapped to 0, 90, 180 or 270 by the orientation listener. It is passed to
     * photo saving and to the movie writer so output is rotated to match how the device is held.
     */
    private int screenDegree = 0;
    private int screenWidth, screenHeight;
    private OrientationEventListener myOrientationEventListener;
    /**
     * Drives the recording-duration counter. It is separate from the focus timer and is cancelled
     * only in onDestroy, so it survives pause and resume.
     */
    private Timer timerVideo;
    /**
     * Kept so onDestroy can remove location updates that requestLocation started when no last
     * location was available.
     */
    private LocationCallback locationCallback;


    private ConstraintLayout layRoot;
    /**
     * Tracks the torch state. It only flips after the camera parameters are set successfully, so a
     * failed call leaves the button image unchanged.
     */
    private boolean isFlashOn;
    private boolean hasFlash;
    private boolean isRecording;
    private Handler handler;

    private FusedLocationProviderClient mFusedLocationClient;
    private ImageView btnCompass, btnSunMoon;
    private Group groupSunMoonInfo, layCompass;
    private ImageView imgCompass, btnInfo;
    private View layInfo;
    private TextView btnEnableLocationServices, btnEnableLocationServicesOrbit;
    private TextView txtZoom, txtInfo, txtDuration;
    private Compass compass;


    // we will store here the last location we know
    private Location lastKnownLocation;

    // parameters for displaying corresponding time zone
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd  yyyy", Locale.US);
    SimpleDateFormat localTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm",Locale.US);
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");

    /**
     * Seconds recorded so far. It is incremented on the video timer thread and reset to 0 by
     * stopVideoTimer.
     */
    private long duration = 0;
    private TimerTask tTask;
    /**
     * X position of the last applied roller step. Moves are measured from it, not from the
     * previous touch event.
     */
    private float startX;

    // accelerometer
    private SensorManager mSensorManager;
    private Sensor mAccel;
    /**
     * False until the first accelerometer event. That event only seeds mLastX, mLastY and mLastZ,
     * so no movement is reported against the initial zeros.
     */
    private boolean mInitialized;
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;
    /**
     * Focus-polling timer. It is null while paused, so startTimer can build a new one, because a
     * cancelled Timer cannot be reused.
     */
    private Timer timer;
    /**
     * Time of the most recent needFocus call. The focus timer waits until more than 1000 ms have
     * passed since then, so focusing happens once the device has stopped moving.
     */
    private long lastNeedFocus;
    private boolean needFocus;
    /**
     * Time the last interstitial was shown. showInterstitial compares it with AdInterval.
     */
    private long lastAdShown;

    /**
     * Refreshes the date line, then reposts itself one second later. It keeps running until
     * stopDateTimer removes it from the same handler.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    private boolean showSunMoon;
    private boolean showCompass;

    /**
     * Owns the Camera object, front/rear switching, photo/video mode and its own saved state. Most
     * camera calls here go through getCamera(), which can return null.
     */
    private CameraLoader cameraLoader;

    /**
     * References into the filter group built by setFilters. They are null until the first
     * successful onResume, which is why the seek-bar listeners and colour setters check them.
     */
    private GPUImageTransformFilter scaleFilter;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageSaturationFilter saturationFilter;
    private GPUImageMonochromeFilter monochromeFilter;
    private GPUImageMovieWriter mMovieWriter;


    private SeekBar saturationSeekBar, exposureSeekBar;
    private InterstitialAd mInterstitialAd;

    private ImageView btnSwitchCamera;
    private View viewAnim;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Zoom shown to the user, from 1.0 to TOTAL_ZOOM. currentScale is the part of it applied by
     * the GPU transform after the camera's own zoom step is chosen.
     */
    private float currentZoom = 1;
    private float currentScale = 1;
    /**
     * Selected white balance, 1 to 5 (auto, daylight, fluorescent, incandescent, cloudy), read
     * from the buttons' string tags and saved between sessions.
     */
    private int currentWhiteBalance;

    /**
     * Hides the focus indicator 1000 ms after an autofocus result. touchFocus removes the pending
     * hide so a new touch is not hidden early.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };
    private ImageView imgFocus;

    /**
     *  Lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape before the layout is inflated.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //make fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // Screen size is read once here. startRecording uses it as the video frame size.
        initScreenSize();

        // If an ad was already shown elsewhere, lastAdShown is backdated so the next one waits
        // only 10 more seconds. For example, now minus 30000 plus 10000 puts it 20000 ms in the
        // past, and the 30000 ms interval ends 10000 ms later.
        if (AppManager.getInstance().isAdShowed) {
            lastAdShown = System.currentTimeMillis() - AdInterval + 10000;
        }


        // The GMT formatter gets the UTC zone here, before onResume starts the clock that uses it.
        // localTimeFormat keeps the device zone.
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        divSun = findViewById(R.id.divSun);
        divMoon = findViewById(R.id.divMoon);
        layCompass = findViewById(R.id.layCompass);
        btnCompass = findViewById(R.id.btnCompass);
        imgCompass = findViewById(R.id.imgCompass);
        // The compass gets the arrow, heading texts and the sun and moon markers. updateSunAndMoon
        // later passes it the location it needs to place them.
        compass = new Compass(this);
        compass.setArrowImageView(imgCompass);
        compass.setAzimuthTextView(findViewById(R.id.txtHeading), findViewById(R.id.txtHeadingSymbols));
        compass.setSunView(findViewById(R.id.icSun));
        compass.setMoonView(findViewById(R.id.icMoon));
        compass.setSunMoonDiv(divSun, divMoon);

        btnEnableLocationServices = findViewById(R.id.btnEnableLocationServices);
        btnEnableLocationServicesOrbit = findViewById(R.id.btnEnableLocationServicesOrbit);
        groupSunMoonInfo = findViewById(R.id.groupSunMoonInfo);
        btnInfo = findViewById(R.id.btnInfo);
        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);
        btnFocus = findViewById(R.id.btnFocus);

        txtDate = findViewById(R.id.txtDate);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);

        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        btnSunMoon = findViewById(R.id.btnSunMoon);
        laySunMoon = findViewById(R.id.laySunMoon);
        btnTarget = findViewById(R.id.btnTarget);
        imgTarget = findViewById(R.id.imgTarget);

        btnAuto = findViewById(R.id.btnAuto);
        btnDaylight = findViewById(R.id.btnDaylight);
        btnFluorescent = findViewById(R.id.btnFluorescent);
        btnIncandescent = findViewById(R.id.btnIncandescent);
        btnCloudy = findViewById(R.id.btnCloudy);


        btnAuto.setOnClickListener(this);
        btnDaylight.setOnClickListener(this);
        btnFluorescent.setOnClickListener(this);
        btnIncandescent.setOnClickListener(this);
        btnCloudy.setOnClickListener(this);

        btnTarget.setOnClickListener(this);
        btnCompass.setOnClickListener(this);
        btnSunMoon.setOnClickListener(this);
        btnInfo.setOnClickListener(this);
        findViewById(R.id.btnInfo1).setOnClickListener(this);

        btnEnableLocationServices.setOnClickListener(this);
        btnEnableLocationServicesOrbit.setOnClickListener(this);
        btnFocus.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        findViewById(R.id.btnReset).setOnClickListener(this);

        txtDate.setTypeface(Typefaces.get(this, getString(R.string.font_arial_reg)));


        // Initialize accelerometer
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        cameraLoader = new CameraLoader(this);

        // Switch Camera - front/rear
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);

        // With fewer than two cameras there is nothing to switch to. The button is made invisible
        // but still takes up its layout space.
        if (cameraLoader.NumberOfCameras < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }


        // listener on the screen rotation - set the screen degree
        myOrientationEventListener
                = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // Angles are snapped to the nearest quarter turn. For example, 30 and 350 give 0,
                // 100 gives 90, and 300 gives 270. While the orientation is unknown, the last
                // value is kept.
                if (orientation == ORIENTATION_UNKNOWN) return;
                if (orientation >= 315 || orientation < 45) {
                    screenDegree = 0; // 0
                } else if (orientation >= 45 && orientation < 135) {
                    screenDegree = 90; // 90
                } else if (orientation >= 135 && orientation < 225) {
                    screenDegree = 180; // 180
                } else if (orientation >= 225 && orientation < 315) {
                    screenDegree = 270; // 270
                }
            }
        };
        // Checked once. The flash button shows a toast instead of touching the camera when the
        // device has no flash.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // record screen not available for API < 18
        if (Build.VERSION.SDK_INT < 18) {
            // Video recording needs API 18 or higher, so the record button is removed below that.
            btnRecord.setVisibility(View.GONE);
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        timerVideo = new Timer();

        final RollerView roller = findViewById(R.id.roll);
        // Horizontal drags on the roller change the zoom. Each move event applies its distance
        // from startX, scaled by zoomIn to 0.01x per pixel.
        roller.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    // A fresh touch resets the reference point, so the zoom does not jump by the
                    // distance since the previous gesture.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float stepX = event.getX() - startX;

                        // Moves under one pixel are not zoomed yet. startX stays where it was, so
                        // these small steps add up.
                        if (Math.abs(stepX) < 1) {
                            return false;
                        }
                        // The reference moves to this position only after a step is applied. The
                        // next step then measures from here.
                        startX = event.getX();

                        zoomIn(stepX);

                        // The roller graphic only turns while the zoom is strictly between its
                        // limits, so dragging past 1.0x or 45.0x does not animate it.
                        if (currentZoom > 1.0f && currentZoom < TOTAL_ZOOM) {
                            roller.setStep(stepX);
                            roller.invalidate();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });


        exposureSeekBar = findViewById(R.id.exposureSeekBar);
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exposureFilter != null) {
                    // Maps progress to exposure at 0.05 per step, offset by -2. Progress 0 gives
                    // -2.0, the reset value of 40 gives 0.0, and 60 gives 1.0.
                    exposureFilter.setExposure(progress / 20.0f - 2.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });


        saturationSeekBar = findViewById(R.id.saturationSeekBar);
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (saturationFilter != null) {
                    // Maps progress from 0 to 100 onto saturation from 0.0 to 2.0. The reset value
                    // of 50 gives 1.0, which leaves colours unchanged.
                    saturationFilter.setSaturation(range(progress, 0.0f, 2.0f));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Saved settings are restored with the same keys saveUserDefaults writes in onPause.
        // Defaults: 1.0x zoom, autofocus on, target on, compass on, sun/moon off, auto white
        // balance.
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1.0f);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1.0f);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        showTarget = UserDefaults.getBoolean(this, "showTarget", true);
        showCompass = UserDefaults.getBoolean(this, "showCompass", true);
        showSunMoon = UserDefaults.getBoolean(this, "showSunMoon", false);
        currentWhiteBalance = UserDefaults.getInt(this, "currentWhiteBalance", 1);


        // Camera state is restored before onResume opens the camera.
        cameraLoader.restoreState(this);

        btnFocus.setSelected(autoFocusEnabled);
        btnTarget.setSelected(showTarget);
        // Each toggle's button state and overlay visibility are set from the restored flags, the
        // same way the click handlers set them.
        imgTarget.setVisibility(showTarget ? View.VISIBLE : View.GONE);
        btnCompass.setSelected(showCompass);
        imgCompass.setAlpha(showCompass ? 1f : 0f);
        layCompass.setVisibility(showCompass ? View.VISIBLE : View.GONE);
        btnSunMoon.setSelected(showSunMoon);
        laySunMoon.setVisibility(showSunMoon ? View.VISIBLE : View.GONE);
        divSun.setAlpha(showSunMoon ? 1 : 0);
        divMoon.setAlpha(showSunMoon ? 1 : 0);

        findViewById(R.id.btnTurnOn).setOnLongClickListener(new MainActivityLongClickListener(this));

        // The remove-ads button is hidden if ads were removed either by purchase or by a rewarded
        // video.
        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
            findViewById(R.id.btnRemoveAds).setVisibility(View.GONE);
        }
        findViewById(R.id.btnRemoveAds).setOnClickListener(new MainActivityClickListener2(this));


        // The first interstitial starts loading now, so one may be ready when the SHOW_AD
        // broadcast arrives.
        initAdMob();

        // Register for the particular broadcast based on ACTION string
        IntentFilter filter = new IntentFilter(NVApplication.SHOW_AD);
        // Registered for the activity's whole life and unregistered in onDestroy, so ads can be
        // requested even while the activity is paused. showInterstitial then checks whether any
        // activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, filter);

    }

    /**
     * Shows an alert whose title and message are produced by bbb from the hex strings. It returns
     * true so the long click is consumed.
     */
    static boolean onTurnOnLongClick(MainActivity activity, View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(activity.bbb("436f7079726967687473"));
        alert.setMessage(activity.bbb("546869732070726f64756374206372656174656420616e6420636f70797269676874656420627920224461726b204375626522"));

        alert.setPositiveButton("OK", null);
        alert.show();
        return true;
    }

    /**
     * Opens the ad-removal fragment in its container on the back stack, so Back removes it.
     * Nothing happens if no activity of the app is visible.
     */
    static void onRemoveAdsClick(MainActivity activity, View view) {
        if (!NVApplication.isAnyActivityVisible()) {
            return;
        }

        // The listener given to the fragment receives the remove-ads view.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.adRemovalContainer, RemoveAdsFragment.getInstance(new MainActivityRemoveAdsDestroyListener(view))).addToBackStack("").commit();
    }

    /**
     * Hides the given remove-ads view once either removal flag is set. If ads are still on, the
     * button stays.
     */
    static void onRemoveAdsClosed(View view) {
        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the video timer, stops any pending location updates started by requestLocation, and
     * unregisters the ad receiver. The unregister is wrapped in try so a failure there does not
     * escape onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timerVideo.cancel();
        if (locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the interstitial and keeps it reloaded: a closed ad triggers a new load, and a failed
     * load retries after 10 seconds.
     */
    private void initAdMob() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAds();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAds();
                    }
                }, 10000);
            }
        });

        // loadAds skips the request if an ad is already loading or loaded, so this call and the
        // listener's reloads do not stack.
        loadAds();
    }

    /**
     * The LOCAL BROADCAST - we get here
     * when we come here, we'll show an ad
     */
    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInterstitial();
        }
    };

    /**
     * Minimum gap of 30000 ms between two interstitials.
     */
    private static final long AdInterval = 30000;

    /**
     * Skipped when ads are removed or a recording is running, so an ad never covers an active
     * recording.
     */
    private void showInterstitial() {
        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
            return;
        }

        if (isRecording) {
            return;
        }

        if (NVApplication.isAnyActivityVisible() && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            // For example, if the last ad was 25000 ms ago, nothing is shown and lastAdShown stays
            // unchanged. The next broadcast after the 30000 ms mark shows it.
            if (System.currentTimeMillis() - lastAdShown > AdInterval) {
                lastAdShown = System.currentTimeMillis();
                mInterstitialAd.show();
            }
        }
    }


    private void loadAds() {
        if (mInterstitialAd == null) {
            return;
        }
        // A load request is only made when no ad is loading or waiting, so repeated calls do not
        // restart a load in progress.
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Date timer
     */
    private void startDateTimer() {
        // A new Handler is created on the main thread each resume. stopDateTimer must use this
        // same handler to remove the runnable.
        handler = new Handler();

        // next part will time out for every second
        handler.post(timerRunnable);
    }

    /**
     * Only stops the repeating update. This needs startDateTimer to have run first, as it does
     * when onResume comes before onPause.
     */
    private void stopDateTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Builds the date line: the date and "LOCAL", the local HH:mm in bold, then "GMT" and the UTC
     * HH:mm in bold. It is called once a second by timerRunnable.
     */
    private void updateTimes() {
        Date now = new Date();
        String dateStr = dateFormat.format(now) + "  LOCAL ";
        String localStr = localTimeFormat.format(now);
        String gmtStr = gmtTimeFormat.format(now);

        SpannableString localDtStr = new SpannableString(localStr);
        localDtStr.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial_bold))), 0, localStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString gmtDtStr = new SpannableString(gmtStr);
        gmtDtStr.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial_bold))), 0, localStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // TextUtils.concat keeps the bold spans of the two time strings while joining them with
        // the plain parts.
        txtDate.setText(TextUtils.concat(dateStr, localDtStr, "  GMT ", gmtDtStr));
    }

    /**
     * Written on every pause with the keys onCreate reads. The camera loader stores its own part.
     */
    private void saveUserDefaults() {
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putBoolean(this, "showTarget", showTarget);
        UserDefaults.putBoolean(this, "showSunMoon", showSunMoon);
        UserDefaults.putBoolean(this, "showCompass", showCompass);
        UserDefaults.putInt(this, "currentWhiteBalance", currentWhiteBalance);
        cameraLoader.saveState(this);
    }

    // decodes a string of hex byte pairs into characters
    public String bbb(String str) {
        // Walks the string two characters at a time and turns each pair, read as base 16, into one
        // char. With an odd length, the last character is left out because the loop stops at
        // length minus 1.
        StringBuilder result = new StringBuilder();
        StringBuilder bytes = new StringBuilder();
        for (int i = 0; i < str.length() - 1; i += 2) {
            String s = str.substring(i, (i + 2));
            int n = Integer.parseInt(s, 16);
            result.append((char) n);
            bytes.append(n);
        }
        return result.toString();
    }

    /**
     * Updates the button highlight, then the camera's white balance. For example, a value of 3
     * selects the fluorescent button and sets WHITE_BALANCE_FLUORESCENT. A value outside 1 to 5
     * leaves every button unselected and the camera mode unchanged.
     */
    private void updateWhiteBalance() {
        btnAuto.setSelected(false);
        btnDaylight.setSelected(false);
        btnFluorescent.setSelected(false);
        btnIncandescent.setSelected(false);
        btnCloudy.setSelected(false);

        switch (currentWhiteBalance) {
            case 1:
                btnAuto.setSelected(true);
                break;
            case 2:
                btnDaylight.setSelected(true);
                break;
            case 3:
                btnFluorescent.setSelected(true);
                break;
            case 4:
                btnIncandescent.setSelected(true);
                break;
            case 5:
                btnCloudy.setSelected(true);
                break;
        }
        // Camera access is wrapped in try: if the camera was released or rejects the mode, the
        // buttons are still updated and the error is only printed.
        try {
            if (getCamera() != null) {
                Camera.Parameters p = getCamera().getParameters();
                if (p != null) {

                    switch (currentWhiteBalance) {
                        case 1:
                            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                            break;
                        case 2:
                            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                            break;
                        case 3:
                            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                            break;
                        case 4:
                            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                            break;
                        case 5:
                            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                            break;
                    }
                    getCamera().setParameters(p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes both seek bars' current values into the filters. It has no null check, so it may only
     * run after setFilters has created exposureFilter and saturationFilter.
     */
    private void updateExposureSeekBar() {
        exposureFilter.setExposure(exposureSeekBar.getProgress() / 20.0f - 2.0f);
        saturationFilter.setSaturation(range(saturationSeekBar.getProgress(), 0.0f, 2.0f));
    }

    /**
     * Init
     */
    void initGpuImageView() {
        // A new GPUImageView is created on each resume because onPause removes the old one. Index
        // 0 puts it behind every other child of the root layout.
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cameraLoader.setGpuImageView(mGPUImageView);

        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Manual focus only: with autofocus on, touches are ignored here and the
                // accelerometer drives focusing.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Regular on touch event if we are not in the manual mode
                    if (!autoFocusEnabled) {
                        float x = event.getRawX();
                        float y = event.getRawY();

                        float tmpX = event.getX();
                        float tmpY = event.getY();
                        float major = event.getTouchMajor();//ellipse
                        float minor = event.getTouchMinor();

                        // The focus rectangle is the touch ellipse around the touch point in view
                        // coordinates. For example, a touch at (500, 800) with major 40 and minor
                        // 30 gives the rectangle (480, 785, 520, 815).
                        final Rect touchRect = new Rect(
                                (int) (tmpX - major / 2),
                                (int) (tmpY - minor / 2),
                                (int) (tmpX + major / 2),
                                (int) (tmpY + minor / 2));

                        // The raw screen point is used only to place the focus indicator. The
                        // view-relative rectangle is mapped to camera focus coordinates.
                        touchFocus(touchRect, new Point((int) x, (int) y));
                    }
                }
                // Returning false leaves the touch unconsumed after focusing.
                return false;
            }
        });

    }


    /**
     * Rebuilds the whole filter chain on each resume. The group applies the filters in list order,
     * so frames are scaled, tinted, saturated and exposed before they reach the movie writer at
     * the end, and recordings include every effect.
     */
    private void setFilters() {

        List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();

        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(monochromeFilter = new GPUImageMonochromeFilter());
        filters.add(saturationFilter = new GPUImageSaturationFilter(1.0f));
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        // The movie writer is stored so startRecording and stopRecording can control it.
        filters.add(mMovieWriter = new GPUImageMovieWriter());

        GPUImageFilterGroup group = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(group);
        // The new filters start at their defaults, so the saved zoom and the current seek-bar
        // values are applied right away.
        updateZoom();//set the zoom settings
        updateExposureSeekBar();
    }

    /**
     * Intensity 0 turns the monochrome tint off without removing the filter from the chain.
     */
    private void setStandardFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(0.0f);
        }
    }

    /**
     * Full-intensity monochrome in the given RGBA colour. The setters do nothing before setFilters
     * has run.
     */
    private void setRedFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1.0f);
            monochromeFilter.setColor(new float[]
                    {1.0f, 0.0f, 0.0f, 1.0f});
        }
    }

    private void setGreenFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1.0f);
            monochromeFilter.setColor(new float[]
                    {0.0f, 1.0f, 0.0f, 1.0f});
        }
    }

    private void setYellowFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1.0f);
            monochromeFilter.setColor(new float[]
                    {1.0f, 0.8235294f, 0.0f, 1.0f});
        }
    }


    /**********************************************
     *
     *          LIFE CYCLE
     *
     **********************************************/
    @Override
    protected void onPause() {
        // Teardown roughly reverses onResume. The flash is turned off and recording is stopped
        // while the camera is still held, because both need getCamera(). Then the camera is
        // released and the GPU view removed.
        super.onPause();

        stopDateTimer();
        compass.stop();

        turnOffFlash();

        mSensorManager.unregisterListener(this);

        stopTimer();

        // Stopping here also registers the partial video with the gallery, so a recording cut
        // short by leaving the app is still saved.
        stopRecording();
        cameraLoader.releaseCamera();

        // The view can be null if the camera permission check in onResume finished the activity
        // before initGpuImageView ran.
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }
        myOrientationEventListener.disable();

        // Settings are saved last, after the flash and recording state have settled.
        saveUserDefaults();

    }

    @Override
    protected void onResume() {
        // The clock and compass start before the permission check. If the activity finishes here,
        // onPause still runs and stops them.
        super.onResume();

        startDateTimer();
        compass.start();

        imgFocus.setVisibility(View.GONE);

        // Without camera permission the activity hands off to PermissionsActivity and finishes, so
        // nothing below runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }

        // If the camera fails to open, a toast is shown and setup stops. Filters, sensors and
        // timers are then not started, so later filter calls must handle null filters.
        try {
            initGpuImageView();
            cameraLoader.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            return;
        }
        // Filters are built after openCamera because updateZoom, called from setFilters, reads
        // camera parameters. White balance is reapplied to the newly opened camera.
        setFilters();
        updateExposureSeekBar();
        updateWhiteBalance();

        // Devices that cannot report orientation keep screenDegree at its last value, 0 at first.
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }

        // The focus timer and accelerometer together provide autofocus when the device settles.
        startTimer();
        mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);

        // The gallery thumbnail is refreshed without the flash animation, and the photo paths are
        // reloaded.
        displayImage(false);
        FileManager.getInstance().initPhotosPaths();

        // check for "Location services" - if off, play the warning + action
        checkSettingsForLocationServices(false);
    }

    /**
     * Shows the newest file's thumbnail if FileManager has one. With animate set, a white overlay
     * fades in over 200 ms and is reset to transparent at the end, which looks like a shutter
     * flash.
     */
    private void displayImage(boolean animate) {
        // display image
        String url = FileManager.getInstance().getNewPhotoUri();
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, imgGallery);
        }

        if (animate) {
            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Clicks
     */
    @Override
    public void onClick(View v) {
        // White-balance buttons carry their number as a string tag, so all five branches read the
        // tag the same way. A tag that is not a numeric string would throw here.
        int id = v.getId();
        if (id == R.id.btnAuto) {

            currentWhiteBalance = Integer.parseInt((String) v.getTag());
            updateWhiteBalance();

        } else if (id == R.id.btnCapture) {

            // Switches the loader to photo mode before capturing.
            cameraLoader.changeToPhoto();
            capture();

        } else if (id == R.id.btnReset) {

            // Reset restores 1.0x zoom, exposure 40 (0.0) and saturation 50 (1.0), the same values
            // setFilters starts with. Changing the progress fires the seek-bar listeners, which
            // update the filters.
            currentZoom = 1.0f;
            currentScale = 1.0f;
            exposureSeekBar.setProgress(40);
            saturationSeekBar.setProgress(50);
            updateZoom();

        } else if (id == R.id.imgGallery) {

            // The gallery opens first, and if there are files, the photo viewer opens on top of it
            // at position 0, so Back from the viewer returns to the gallery.
            startActivity(new Intent(MainActivity.this, GalleryActivity.class));
            if (FileManager.getInstance().getFilesCount() > 0) {
                Intent intent = new Intent(MainActivity.this, PhotoViewActivity.class);
                intent.putExtra("pos", 0);
                startActivity(intent);
            }
        } else if (id == R.id.btnDaylight) {

            currentWhiteBalance = Integer.parseInt((String) v.getTag());
            updateWhiteBalance();

        } else if (id == R.id.btnFluorescent) {

            currentWhiteBalance = Integer.parseInt((String) v.getTag());
            updateWhiteBalance();

        } else if (id == R.id.btnIncandescent) {

            currentWhiteBalance = Integer.parseInt((String) v.getTag());
            updateWhiteBalance();

        } else if (id == R.id.btnCloudy) {

            currentWhiteBalance = Integer.parseInt((String) v.getTag());
            updateWhiteBalance();

        } else if (id == R.id.btnTarget) {
            showTarget = !showTarget;
            btnTarget.setSelected(showTarget);
            imgTarget.setVisibility(showTarget ? View.VISIBLE : View.GONE);
        } else if (id == R.id.btnCompass) {
            showCompass = !showCompass;
            btnCompass.setSelected(showCompass);
            imgCompass.setAlpha(showCompass ? 1f : 0f);
            layCompass.setVisibility(showCompass ? View.VISIBLE : View.GONE);
        } else if (id == R.id.btnRecord) {

            cameraLoader.changeToVideo();
            toggleRecording();

        } else if (id == R.id.btnFlash) {

            // Without flash hardware a toast is shown instead of changing the camera parameters.
            if (!hasFlash) {
                Toast.makeText(NVApplication.getContext(),
                        "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                return;
            }

            if (isFlashOn) {
                turnOffFlash();
            } else {
                turnOnFlash();
            }

        } else if (id == R.id.btnSwitchCamera) {

            // The torch is turned off before switching because it belongs to the current camera.
            // Zoom and filter values are reapplied afterwards for the new camera.
            if (getCamera() != null) {
                if (isFlashOn) {
                    turnOffFlash();
                }
                cameraLoader.switchCamera();
                updateZoom();
                updateExposureSeekBar();
            }

        } else if (id == R.id.btnInfo || id == R.id.btnInfo1) {
            infoButtonClicked();

        } else if (id == R.id.btnEnableLocationServices || id == R.id.btnEnableLocationServicesOrbit) {

            // Called with true because the user pressed it, so a failed settings check may show
            // the system resolution dialog.
            checkSettingsForLocationServices(true);

        } else if (id == R.id.btnSunMoon) {

            onSunMoonButtonClicked();

        } else if (id == R.id.btnFocus) {

            // Toggles between accelerometer-driven autofocus and tap-to-focus. The preview touch
            // handler and onSensorChanged both read this flag.
            autoFocusEnabled = !autoFocusEnabled;
            btnFocus.setSelected(autoFocusEnabled);
        }

    }

    /**
     * Sets torch mode on the current camera. A null camera or a rejected mode throws inside the
     * try, and isFlashOn stays false.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {

            try {
                Camera.Parameters params = getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(params);
                isFlashOn = true;
                toggleButtonImage(); // change image

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The isFlashOn guard makes this a no-op when the torch is already off, so onPause and camera
     * switching can call it freely.
     */
    private void turnOffFlash() {
        if (isFlashOn) {

            try {
                Camera.Parameters params = getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(params);
                isFlashOn = false;
                toggleButtonImage(); // change image

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Change button image
    private void toggleButtonImage() {
        // The selected state of the flash button reflects isFlashOn.
        btnFlash.setSelected(isFlashOn);
    }


    /**********************************************
     *
     *          VIDEO RECORDING OPERATIONS
     *
     **********************************************/

    /**
     * The recording duration
     */

    void startVideoTimer() {
        // Any previous counting task is cancelled first, so two tasks never increment duration
        // together.
        if (tTask != null) tTask.cancel();

        // Runs on the Timer thread: it increments duration there, then formats and sets the text
        // on the UI thread.
        tTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Splits seconds into h:m:s. For example, 3725 gives hours 1, min 2, sec
                        // 5, displayed as 01:02:05. Minutes and seconds below 10 get a leading
                        // zero.
                        long hours = duration / 3600;
                        long min = (duration - hours * 3600) / 60;
                        long sec = duration - (hours * 3600 + min * 60);

                        String strMin = min < 10 ? String.format(Locale.US, "0%d", min) : String.valueOf(min);
                        String strSec = sec < 10 ? String.format(Locale.US, "0%d", sec) : String.valueOf(sec);

                        txtDuration.setText(String.format(Locale.US, "0%d:%s:%s", hours, strMin, strSec));
                    }
                });
            }
        };// tTask

        // First tick after one second, then once per second, so the display shows 00:00:01 after
        // one second of recording.
        timerVideo.schedule(tTask, 1000, 1000);
    }

    /**
     * Resets the counter and display before cancelling. It does nothing if no task is running.
     */
    void stopVideoTimer() {
        if (tTask == null) return;

        duration = 0;
        txtDuration.setText("00:00:00");

        tTask.cancel();
        tTask = null;
    }


    /**********************************************
     *
     *          PHOTO CAPTURE OPERATIONS
     *
     **********************************************/

    private void capture() {
        // Without storage permission the request is made and capture stops.
        // onRequestPermissionsResult retries capture one second after the grant.
        if (!checkPermissionsForCapture()) {
            return;
        }

        if (getCamera() == null) {
            return;
        }
        // While recording, the picture is taken from the filtered frame right away with no focus
        // cycle.
        if (isRecording) {

            // We do not have to make the autofocus in this case
            takePicture();
            return;
        }

        try {
            // In continuous-picture mode the camera keeps focus by itself, so the picture is taken
            // at once. Other modes run one autofocus first and take the picture whether focusing
            // succeeded or not.
            if (getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // in this mode we do not make autofocus, so we only take picture
                takePicture();
            } else {
                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        takePicture();
                    }
                });
            }
        } catch (Exception e) {
            // If reading the focus mode or starting autofocus throws, the picture is still taken.
            takePicture();
        }
    }


    /**********************************************
     *
     *         VIDEO RECORDING START/STOP
     *
     **********************************************/

    private void startRecording() {
        // Guards in order: permissions (asking if missing), already recording, and no camera. Only
        // after all three pass is the button marked as recording.
        if (!checkPermissionsForRecord()) {
            return;
        }

        if (isRecording) {
            return;
        }

        if (getCamera() == null) {
            return;
        }
        btnRecord.setSelected(true);

        // A millisecond-stamped .mp4 in the public Pictures app folder. A null result undoes the
        // button state and stops.
        recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        if (recordFile == null) {
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            btnRecord.setSelected(false);
            return;
        }

        // set recording - true!
        isRecording = true;
        // The flag is set before the writer starts so showInterstitial refuses ads from this
        // point. The video uses the full screen size and the current snapped rotation.
        mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);

        // disable the gallery and camera switch while recording
        imgGallery.setEnabled(false);
        // The gallery and camera switch are disabled while recording and re-enabled in
        // stopRecording.
        btnSwitchCamera.setEnabled(false);
        startVideoTimer();


    }

    private void stopRecording() {
        if (!isRecording) {
            return;
        }

        btnRecord.setSelected(false);
        isRecording = false;
        // The writer is stopped before the file is added to FileManager and the gallery.
        mMovieWriter.stopRecording();

        FileManager.getInstance().addVideo(recordFile);
        // The thumbnail is refreshed twice: now with the flash animation, and again without it one
        // second later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayImage(false);
            }
        }, 1000);
        displayImage(true);

        stopVideoTimer();
        imgGallery.setEnabled(true);
        btnSwitchCamera.setEnabled(true);

        ContentValues values = new ContentValues();

        values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        // The bucket id is the hash code of the lower-cased full path. The display name is the
        // lower-cased file name.
        values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
        values.put("_data", recordFile.getAbsolutePath());

        addToGallery(recordFile, values);
    }

    /**
     * Shared by the record button and by the post-permission retry, which re-enters here after the
     * grant.
     */
    private void toggleRecording() {
        if (isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * The file name is the time to the millisecond plus .jpg. The GPU view saves the current
     * filtered frame, rotated by screenDegree, into the app's picture folder.
     */
    private void takePicture() {
        SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
        String timeOfRecording = ft.format(new Date());
        String fileName = timeOfRecording + ".jpg";
        // The callback registers the saved file with FileManager and the media store, then flashes
        // the thumbnail.
        mGPUImageView.saveToPictures(getString(R.string.folder_name), fileName, screenDegree, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(File file) {
                FileManager.getInstance().addPhoto(file);
                displayImage(true);

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.TITLE, getString(R.string.app_name));
                values.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.app_name));
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                values.put("_data", file.getAbsolutePath());

                addToGallery(file, values);
            }
        });
    }

    /**
     * A photo goes into the images table, a video into the video table. Only if that insert throws
     * is the file handed to the media scanner, so a successful insert means no scan.
     */
    private void addToGallery(File file, ContentValues values) {
        // FileManager.isPhoto picks the images or the video table from the file name.
        boolean inserted = true;
        try {
            getContentResolver().insert(FileManager.isPhoto(file.getName()) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            inserted = false;
        }

        if (!inserted) {
            try {
                MediaScannerConnection.scanFile(this,
                        new String[]{file.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The folder is created on first use. If it cannot be created, the result is null, and
     * startRecording reports that to the user.
     */
    private File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Names are stamped to the millisecond, so captures in the same second keep their own paths.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File mediaFile;
        // Only the two media types are known. Any other value returns null.
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Common Zoom (for photo + video)
     */

    public void zoomIn(float sx) {
        // Each pixel of drag adds 0.01x. For example, a 50 px drag to the right takes 2.0x to
        // 2.5x, and dragging left below 1.0x clamps to 1.0x.
        currentZoom += sx / 100.0f;
        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1.0f) {
            currentZoom = 1.0f;
        }
        // currentScale is first set to the whole zoom. updateZoom then reduces it to the leftover
        // part above the camera's largest ratio, or keeps it if the camera cannot be read.
        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Splits currentZoom between the camera's own zoom steps and the GPU scale filter, then shows
     * the total as text such as 2.5X.
     */
    private void updateZoom() {
        try {
            Camera.Parameters parameters = getCamera().getParameters();
            if (parameters.isZoomSupported()) {

                List<Integer> zoomRatios = parameters.getZoomRatios();
                // A camera that reports no ratios is treated as having only 1.0x. Then the whole
                // zoom is done by the GPU scale.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }

                // here we find our current level
                int currentZoomIndex = getCurrentZoomIndex(zoomRatios);

                // Parameters are only written when the index changes, so small roller moves inside
                // one step do not reconfigure the camera.
                if (parameters.getZoom() != currentZoomIndex) {
                    parameters.setZoom(currentZoomIndex);
                    getCamera().setParameters(parameters);
                }

                // Below the last ratio the GPU scale is 1. For example, with ratios 100, 150, 200
                // and 400 and zoom 1.7, index 1 (1.5x) is chosen and the scale stays 1.0.
                if (currentZoomIndex < zoomRatios.size() - 1) {
                    currentScale = 1;
                } else {
                    // At the last ratio the GPU scales the remainder. With a largest ratio of 400
                    // and zoom 5.0, the scale is 5.0 / 4.0 = 1.25.
                    float realMaxZoom = zoomRatios.get(currentZoomIndex) / 100.0f;
                    currentScale = currentZoom / realMaxZoom;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The scale matrix is applied even if reading the camera failed. In that case currentScale
        // keeps the value set by zoomIn or by a previous call.
        float[] mat = new float[16];
        android.opengl.Matrix.setIdentityM(mat, 0);//generates identity matrix
        android.opengl.Matrix.scaleM(mat, 0, currentScale, currentScale, currentScale);//sets the scale to object
        if (scaleFilter != null) {
            scaleFilter.setTransform3D(mat);
        }

        // The text always shows currentZoom, the requested total, with one decimal in US locale.
        txtZoom.setText(String.format(Locale.US, "%.1fX", currentZoom));

    }

    /**
     * Returns the first index i whose ratio pair brackets currentZoom, that is ratio[i] at or
     * below the zoom and ratio[i + 1] at or above it. For example, with 100, 150, 200 and zoom
     * 2.0, index 1 is returned because the 1.5 to 2.0 pair matches before the next one.
     */
    private int getCurrentZoomIndex(List<Integer> zoomRatios) {
        for (int i = 0; i < zoomRatios.size() - 1; i++) {
            if (zoomRatios.get(i) / 100.0 <= currentZoom && currentZoom <= zoomRatios.get(i + 1) / 100.0) {
                return i;
            }
        }

        // A zoom above every ratio, or a list with a single ratio, gives the last index.
        return zoomRatios.size() - 1;
    }


    /**
     * Camera related
     */

    private Camera getCamera() {
        // May be null, for example before the camera is opened or after it is released.
        return cameraLoader.getCamera();
    }

    /**
     * Sensor events
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The first reading only seeds the previous values, so there is no false jump from the
        // initial zeros.
        if (!mInitialized) {
            // sensor is used for the first time, initialize the last read values
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        } else {
            // sensor already initialized, and we have previously read values.
            // take difference of past and current values and decide which axis
            // acceleration was detected by comparing values
            float deltaX = Math.abs(mLastX - x);
            float deltaY = Math.abs(mLastY - y);
            float deltaZ = Math.abs(mLastZ - z);
            // Any axis changing by more than 0.5 between readings counts as movement while
            // autofocus is on. Movement only marks focus as needed, and the timer then waits for
            // stillness.
            if (autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5)) {
                // if the change is below 0.5, it is just plain noise
                needFocus();
            }
            mLastX = x;
            mLastY = y;
            mLastZ = z;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // focus operations

    private void startTimer() {
        // Polls every 500 ms on the UI thread. Focus runs once needFocus is set and more than 1000
        // ms have passed without new movement. For example, movement at t = 0 leads to focus at
        // the first poll after t = 1000, around 1500.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long now = new Date().getTime();

                            // This does not check autoFocusEnabled, so a needFocus set by
                            // touchFocus in manual mode is also handled here.
                            if (needFocus && now - lastNeedFocus > 1000) {
                                autoFocus();
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * The timer is cancelled and dropped, and the next startTimer creates a fresh one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each call pushes the focus time back, so continuous motion delays focusing until the motion
     * stops.
     */
    private void needFocus() {
        needFocus = true;
        lastNeedFocus = new Date().getTime();


    }

    /**
     * Starts one autofocus cycle when the focus mode is auto or macro. The result icon is shown
     * and hidden one second later by focusRunnable.
     */
    private void autoFocus() {
        if (getCamera() != null) {
            try {
                String mode = getCamera().getParameters().getFocusMode();
                if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                        || mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            imgFocus.setImageResource(success? R.drawable.focus_succeed : R.drawable.focus_failed);
                            focusHandler.postDelayed(focusRunnable, 1000);
                        }
                    });

                    // needFocus is cleared only when a cycle was started. In other focus modes it
                    // stays set and the timer keeps checking every 500 ms.
                    needFocus = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Touch Focus//

    private void touchFocus(Rect tfocusRect, Point point) {
        if (getCamera() != null) {
            try {
                // A pending hide from an earlier result is cancelled so the new indicator stays
                // visible.
                focusHandler.removeCallbacks(focusRunnable);
                imgFocus.setImageResource(R.drawable.focus);

                Camera.Parameters mParameters = getCamera().getParameters();

                // Devices with no focus-area support skip the focusing here, but needFocus below
                // still schedules an autofocus.
                if (mParameters.getMaxNumFocusAreas() != 0) {
                    // Maps view pixels onto the camera's focus area coordinates from -1000 to
                    // 1000. For example, in a 1080-wide view, x = 0 maps to -1000, 540 maps to 0,
                    // and 1080 maps to 1000.
                    final Rect targetFocusRect =
                            new Rect(
                                    tfocusRect.left * 2000 / mGPUImageView.getWidth()
                                            - 1000,
                                    tfocusRect.top * 2000 / mGPUImageView.getHeight()
                                            - 1000,
                                    tfocusRect.right * 2000 / mGPUImageView.getWidth()
                                            - 1000,
                                    tfocusRect.bottom * 2000 / mGPUImageView.getHeight()
                                            - 1000);
                    final List<Camera.Area> focusList = new ArrayList<Camera.Area>();
                    // The area gets weight 1000, and the mode is set to auto, so the later
                    // autoFocus call accepts it.
                    Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
                    focusList.add(focusArea);
                    mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mParameters.setFocusAreas(focusList);
                    getCamera().setParameters(mParameters);

                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imgFocus.getLayoutParams();
                    // The indicator is centred on the raw touch point by offsetting its margins by
                    // half its size.
                    params.setMargins(point.x - imgFocus.getWidth()/2, point.y - imgFocus.getHeight()/2, 0, 0);
                    imgFocus.setVisibility(View.VISIBLE);
                    imgFocus.setLayoutParams(params);
                }

            } catch (Exception e) {
                e.printStackTrace();

                // On failure the failed icon is shown briefly.
                imgFocus.setImageResource(R.drawable.focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);
            }
            // Schedules an autofocus through the timer about a second later, which reports success
            // or failure with the indicator.
            needFocus();
        }
    }


    /**
     * Screen size
     */
    public void initScreenSize() {
        // Size of the default display in pixels.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }


    /**********************************************
     *
     *         Permissions for Camera/Microphone (access rights)
     *
     **********************************************/

    /**
     * 1. On Access to the files (for Capture)
     *
     * @return true if the storage permission is granted
     */
    private boolean checkPermissionsForCapture() {
        // Capture needs storage write access. The request uses CAMERA_REQUEST_CODE so the result
        // handler retries capture.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_REQUEST_CODE);
            return false;
        }
        return true;
    }


    /**
     * 2. Asking permission for the User to access the files and to record sound
     *
     * @return true if both permissions are granted
     */
    private boolean checkPermissionsForRecord() {
        // Recording needs both storage and microphone. Both are requested together under
        // MICROPHONE_REQUEST_CODE, and any one missing blocks the recording.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST_CODE);

            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted. The matching explanation overlay is
        // shown and nothing is retried.
        if (grantResults.length == 0) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                    break;
                case MICROPHONE_REQUEST_CODE:
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                    break;
                case LOCATION_REQUEST_CODE:
                case INFO_LOCATION_REQUEST_CODE:
                    txtInfo.setText(getString(R.string.location_permission));
                    layInfo.setVisibility(View.VISIBLE);
                    break;
            }
            return;
        }
        // The request counts as granted only if every returned result is a grant.
        boolean isGranted = true;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
                break;
            }
        }
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                if (isGranted) {
                    // On a grant the action is retried after one second, but only if the GPU view
                    // exists. Otherwise the user presses the button again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                capture();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case MICROPHONE_REQUEST_CODE:
                if (isGranted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                toggleRecording();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case LOCATION_REQUEST_CODE:
                if (isGranted) {
                    onSunMoonButtonClicked();
                } else {
                    txtInfo.setText(getString(R.string.location_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case INFO_LOCATION_REQUEST_CODE:
                if (isGranted) {
                    infoButtonClicked();
                } else {
                    txtInfo.setText(getString(R.string.location_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Turn the Telescope On - on the check-permission alert (permission failed), send you to the Settings of the App
     */
    public void btnTurnOn_Click(View v) {
        // Closes the permission overlay and opens this app's system settings page, where denied
        // permissions can be granted.
        layInfo.setVisibility(View.GONE);
        // Circulate to Settings
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(localIntent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the info overlay if it is open, and only then does the default back
        // handling.
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Needs both location permissions. If granted it toggles the info panel and, when opening it,
     * checks location settings with user interaction allowed. If not, it asks, and the grant comes
     * back here through INFO_LOCATION_REQUEST_CODE.
     */
    private void infoButtonClicked() {
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            btnInfo.setSelected(!btnInfo.isSelected());
            groupSunMoonInfo.setVisibility(btnInfo.isSelected() ? View.VISIBLE : View.GONE);
            if (btnInfo.isSelected()) {

                checkSettingsForLocationServices(true);
            }
        } else {
            ActivityCompat.requestPermissions(MainActivity.this, permissions, INFO_LOCATION_REQUEST_CODE);
        }
    }

    /**
     * Same permission flow as the info button, but toggles the sun/moon overlay and the compass
     * markers. A grant re-enters this method through LOCATION_REQUEST_CODE.
     */
    private void onSunMoonButtonClicked() {
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showSunMoon = !showSunMoon;
            btnSunMoon.setSelected(showSunMoon);
            laySunMoon.setVisibility(showSunMoon ? View.VISIBLE : View.GONE);
            divSun.setAlpha(showSunMoon ? 1 : 0);
            divMoon.setAlpha(showSunMoon ? 1 : 0);

            if (showSunMoon) {
                checkSettingsForLocationServices(true);
            }
        } else {
            ActivityCompat.requestPermissions(MainActivity.this, permissions, LOCATION_REQUEST_CODE);
        }
    }

    /**
     * With a known location the enable buttons are hidden and nothing else happens. Otherwise the
     * high-accuracy settings are checked and the result goes to the two listener objects, which
     * are given this activity and the pressed-button flag.
     */
    private void checkSettingsForLocationServices(boolean allowForPressedBtn) {

        if (lastKnownLocation != null) {
            btnEnableLocationServices.setVisibility(View.GONE);
            btnEnableLocationServicesOrbit.setVisibility(View.GONE);
        } else {
            // The request passed to the settings check asks for high accuracy with 10 s and 5 s
            // intervals. requestLocation builds its own request.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            SettingsClient client = LocationServices.getSettingsClient(this);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(this, new MainActivityLocationSuccessListener(this));

            task.addOnFailureListener(this, new MainActivityLocationFailureListener(this, allowForPressedBtn));
        }
    }

    /**
     * Settings are fine: both enable buttons show the waiting text, and a location fix is
     * requested.
     */
    static void onLocationSettingsSatisfied(MainActivity activity, LocationSettingsResponse locationSettingsResponse) {

        activity.btnEnableLocationServices.setText(activity.getString(R.string.waiting_location));
        activity.btnEnableLocationServicesOrbit.setText(activity.getString(R.string.waiting_location));
        activity.requestLocation();
    }

    /**
     * Without a button press (the check from onResume), the enable buttons are only shown. With a
     * press, a resolvable failure opens the system dialog, whose result arrives in
     * onActivityResult. Other failures leave the screen unchanged.
     */
    static void onLocationSettingsFailed(MainActivity activity, boolean allowForPressedBtn, Exception e) {
        if (!allowForPressedBtn) {

            activity.btnEnableLocationServices.setText(activity.getString(R.string.location_service_enable));
            activity.btnEnableLocationServicesOrbit.setText(activity.getString(R.string.location_service_enable));
            activity.btnEnableLocationServices.setVisibility(View.VISIBLE);
            activity.btnEnableLocationServicesOrbit.setVisibility(View.VISIBLE);
            return;
        }
        if (e instanceof ResolvableApiException) {
            // Location settings are not satisfied, but this can be fixed
            // by showing the user a dialog.
            try {
                // Show the dialog by calling startResolutionForResult(),
                // and check the result in onActivityResult().
                ResolvableApiException resolvable = (ResolvableApiException) e;
                resolvable.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
            } catch (IntentSender.SendIntentException sendEx) {
                // Ignore the error.
            }
        }
    }

    /**
     * Handles only the location-settings dialog. Accepting it requests a location. Cancelling
     * shows the enable buttons again if no location is known yet.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case RESULT_OK:
                    btnEnableLocationServices.setText(getString(R.string.waiting_location));
                    btnEnableLocationServicesOrbit.setText(getString(R.string.waiting_location));
                    requestLocation();
                    break;
                case RESULT_CANCELED:
                    if (lastKnownLocation == null) {
                        btnEnableLocationServices.setText(getString(R.string.location_service_enable));
                        btnEnableLocationServicesOrbit.setText(getString(R.string.location_service_enable));
                        btnEnableLocationServices.setVisibility(View.VISIBLE);
                        btnEnableLocationServicesOrbit.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing without both location permissions or once a location is stored, so repeated
     * calls start at most one lookup per missing location.
     */
    private void requestLocation() {
        // if we are not granted (allowed), then do nothing
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            return;
        }

        if (lastKnownLocation != null) {
            return;
        }

        // The cached last location is tried first. A null result falls back to live updates.
        final Task<Location> locationResult = mFusedLocationClient.getLastLocation();
        locationResult.addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            @SuppressLint("MissingPermission")
            public void onSuccess(Location location) {

                if (location == null) {
                    // request for location update
                    LocationRequest requestLoc = new LocationRequest();
                    requestLoc.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    requestLoc.setInterval(1000);
                    requestLoc.setFastestInterval(5000);
                    // The callback is stored in locationCallback so onDestroy can remove it if no
                    // fix arrived.
                    mFusedLocationClient.requestLocationUpdates(requestLoc, locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            if (locationResult == null) {
                                // failed to get location
                                return;
                            }
                            for (Location location : locationResult.getLocations()) {
                                if (location == null) {
                                    continue;
                                }
                                // The first non-null location is kept and updates are removed
                                // right away, so only one fix is used.
                                lastKnownLocation = location;
                                LocationServices.getFusedLocationProviderClient(MainActivity.this).removeLocationUpdates(this);

                                updateSunAndMoon();
                                updateInfoLayout();
                                break;
                            }
                        }
                    }, Looper.myLooper());
                } else {
                    // A cached location is used directly, without starting updates.
                    lastKnownLocation = location;
                    updateSunAndMoon();
                    updateInfoLayout();
                }
            }
        }).addOnFailureListener(PrintStackTraceFailureListener.INSTANCE);
    }

    /**
     * Computes sun and moon rise, transit and set for the current UTC time at the stored location,
     * and shows each as local and GMT HH:mm. Any failure is logged to Crashlytics and the previous
     * texts stay.
     */
    private void updateInfoLayout() {
        if (lastKnownLocation == null) {
            return;
        }

        DateTime currentTime = DateTime.now(DateTimeZone.UTC);
        int year = currentTime.getYear();
        int month = currentTime.getMonthOfYear();
        int day = currentTime.getDayOfMonth();
        int hour = currentTime.getHourOfDay();
        int minutes = currentTime.getMinuteOfHour();
        int seconds = currentTime.getSecondOfMinute();

        double degree2Rad = Math.PI / 180;

        // The calculator takes radians. For example, 45 degrees becomes about 0.785.
        double lon = lastKnownLocation.getLongitude() * degree2Rad;
        double lat = lastKnownLocation.getLatitude() * degree2Rad;

        SunMoonCalculator sunMoonCalculator = null;
        try {
            sunMoonCalculator = new SunMoonCalculator(year, month, day, hour, minutes, seconds, lon, lat);

            sunMoonCalculator.calcSunAndMoon();

            // getDate returns year, month, day, hour, minute and second in that order, as
            // getDateTimeGmt reads them.
            int[] sunRise = SunMoonCalculator.getDate(sunMoonCalculator.sun.rise);
            int[] sunTransit = SunMoonCalculator.getDate(sunMoonCalculator.sun.transit);
            int[] sunSet = SunMoonCalculator.getDate(sunMoonCalculator.sun.set);
            int[] moonRise = SunMoonCalculator.getDate(sunMoonCalculator.moon.rise);
            int[] moonTransit = SunMoonCalculator.getDate(sunMoonCalculator.moon.transit);
            int[] moonSet = SunMoonCalculator.getDate(sunMoonCalculator.moon.set);

            TextView txtSunRise = findViewById(R.id.txtSunRise);
            TextView txtSunTop = findViewById(R.id.txtSunTop);
            TextView txtSunSet = findViewById(R.id.txtSunSet);
            TextView txtMoonRiseView = findViewById(R.id.txtMoonRise);
            TextView txtMoonTopView = findViewById(R.id.txtMoonTop);
            TextView txtMoonSetView = findViewById(R.id.txtMoonSet);

            DateTime sunRiseGmt = getDateTimeGmt(sunRise);
            // Each label holds two lines: local time with LOC, then UTC with GMT.
            txtSunRise.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(sunRiseGmt).toString(TIME_FORMATTER), sunRiseGmt.toString(TIME_FORMATTER)));

            DateTime sunSetGmt = getDateTimeGmt(sunSet);
            txtSunSet.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(sunSetGmt).toString(TIME_FORMATTER), sunSetGmt.toString(TIME_FORMATTER)));

            DateTime sunTopGmt = getDateTimeGmt(sunTransit);
            txtSunTop.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(sunTopGmt).toString(TIME_FORMATTER), sunTopGmt.toString(TIME_FORMATTER)));


            DateTime moonRiseGmt = getDateTimeGmt(moonRise);
            txtMoonRiseView.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(moonRiseGmt).toString(TIME_FORMATTER), moonRiseGmt.toString(TIME_FORMATTER)));

            DateTime moonSetGmt = getDateTimeGmt(moonSet);
            txtMoonSetView.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(moonSetGmt).toString(TIME_FORMATTER), moonSetGmt.toString(TIME_FORMATTER)));

            DateTime moonTopGmt = getDateTimeGmt(moonTransit);
            txtMoonTopView.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(moonTopGmt).toString(TIME_FORMATTER), moonTopGmt.toString(TIME_FORMATTER)));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }


    /**
     * Builds a UTC DateTime from the six-field array with zero milliseconds. A field out of range
     * throws, which updateInfoLayout catches.
     */
    private DateTime getDateTimeGmt(int[] date) {
        return new DateTime(date[0], date[1], date[2], date[3], date[4], date[5], 0, DateTimeZone.UTC);
    }

    /**
     * Same instant in the default time zone, used for the LOC line.
     */
    private DateTime getDateTimeLocal(DateTime dateTime) {
        return new DateTime(dateTime.getMillis());
    }

    /**
     * Hides the enable buttons and gives the location to the compass for the sun and moon markers.
     * It does nothing without a location.
     */
    private void updateSunAndMoon() {
        if (lastKnownLocation == null) {
            return;
        }

        btnEnableLocationServices.setVisibility(View.GONE);
        btnEnableLocationServicesOrbit.setVisibility(View.GONE);

        compass.setLocation(lastKnownLocation);

    }

    /**
     * Linear map of a 0 to 100 percentage onto start to end. For example, range(50, 0, 2) = 2 * 50
     * / 100 + 0 = 1.0.
     */
    private float range(int percentage, float start, float end) {
        return (end - start) * percentage / 100.0f + start;
    }

    /**
     * Required by the seek-bar interface. The exposure and saturation bars use their own listeners
     * from onCreate.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
