/*
 * Runs a front-camera barcode scanner next to a page hosted through AbsWebHost, with three input
 * modes: still pictures, live preview frames, or text typed into a hidden field by an external
 * reader. A Timer started in onResume calls TimerMethod, which guards itself with the processing
 * flag and runs useCameraOrReader on a new thread; that opens the camera if needed, captures, and
 * waits for photoOrReaderHandler to report done. Decoded images go through the Google Vision
 * BarcodeDetector and typed text through a length check; either path sets barcodeFound and starts
 * an AskDbTask with the barcode. afterProcessing posts UpdateUI, which shows dbResult in an alert
 * with a tone and schedules closeAlert, and closeAlert resets the state, closes the camera and
 * restarts the timer. setParameters applies the listener's Settings (mode, resolution, formats,
 * servers), and a VideoView loaded from the server can replace wv through the JavaScript-callable
 * startVideo.
 */
package com.brivirel.barcode;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.brivirel.incalib.AbsWebHost;
import com.brivirel.incalib.iFullScreenFunc;
import com.brivirel.incalib.iFunc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends AbsWebHost<BarcodeActivity, Callbacks> implements View.OnClickListener, Camera.PreviewCallback {

    private static final String TAG = "BarcodeActivity";
    private static final String DEBUG_TAG = TAG + "$" + "MainF";
    private static final String STRING_EMPTY = "";
    private static final String SPACE = " ";
    /**
     * Joined between a scheme and a host in setVideoUri and getUrl, giving the form scheme + "://"
     * + server + path.
     */
    private static final String CDD = "://";  // Colon and double slash

    /**
     * In picture mode the timer fires after 200 ms and then every 500 ms; reader and preview modes
     * get a single tick after 200 ms.
     */
    private static final int TIMER_PERIOD = 500;
    private static final int TIMER_DELAY = 200;
    /**
     * Quiet time after the last text change before the typed text is taken as a complete barcode.
     */
    private static final int KEYBOARD_DELAY = 600;
    /**
     * How long an alert stays up before the timer set in onAlertReady calls closeAlert.
     */
    private static final int ALERT_DELAY = 6000;
    private static final int SERVER_DELAY = 60000;
    /**
     * The startVideo thread adds 100 per 100 ms sleep, so it gives up after about 300 polls.
     */
    private static final int VIDEO_TIMEOUT = 30000;
    /**
     * Typed text shorter than this is ignored; for example "12" sets barcode to null and starts no
     * lookup.
     */
    private static final int MIN_BARCODE_LENGTH = 3;

    // Modes
    private static final int MODE_NONE = -1;
    /**
     * setParameters assigns settings.mode straight to mMode when the reader is not external, so
     * these values must match the settings' mode numbers.
     */
    private static final int MODE_PICTURE = 0;
    private static final int MODE_PREVIEW = 1;
    private static final int MODE_READER = 2;

    // Arbitrary value used to identify the response to the appropriate request
    public static final int MY_PERMISSIONS_CAMERA_INTERNET = 1967;

    /**
     * Static, so it is shared by every instance; startVideo sets it under startedVideoLock and
     * innerStopVideo clears it, which lets only one video start be pending at a time.
     */
    static boolean startedVideo = false;

    /**
     * Found by findFrontFacingCamera; doInit finishes the activity when it is negative, so
     * setupCamera only opens a non-negative id.
     */
    private int cameraId; // Index of the front facing camera

    // Just provide a dummy surface texture when taking a photo.
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(10);

    /**
     * The value handed to AskDbTask; set by processFrame or processReadText, nulled when nothing
     * is found and by closeAlert.
     */
    private String barcode;
    /**
     * Read from dimension resources in doInit; fixVisibilities sizes the picture or preview view
     * to these when settings.visible is on.
     */
    private int imgWidth, imgHeight;
    /**
     * Last decoded picture; UpdateUI shows it in picture mode.
     */
    private Bitmap myBitmap;

    /**
     * Holds either the capture timer from startTimer or the alert-hide timer from onAlertReady, so
     * clearTimer cancels whichever is current.
     */
    private Timer mTimer;
    /**
     * Cached detector.isOperational(); once true GetPicture stops asking, and setParameters resets
     * it when it builds a new detector.
     */
    private boolean operational   = false;
    /**
     * Set when a barcode is accepted; while true onPreviewFrame drops frames, until closeAlert
     * clears it. Writes go through barcodeFoundLock.
     */
    private boolean barcodeFound  = false;
    /**
     * Guarded by the fragment's own monitor; set by TimerMethod and cleared by the capture thread
     * or onPause, so ticks arriving while a round is in progress are skipped.
     */
    private boolean processing = false;

    private TextView txtView;
    private TextView alertSimple;
    private EditText inputView;
    private TextView descrView;
    private TextView weightLabel;
    private TextView weightView;
    private TextView weightUnit;
    private TextView priceLabel;
    private TextView priceView;
    private TextView priceUnit;
    private TextView pointsLabel;
    private TextView pointsView;
    private TextView pointsUnit;

    private ViewGroup alert;
    private ViewGroup alertNormal;
    private ImageView imgView;
    private BarcodeDetector detector;
    private VideoView videoView;
    /**
     * The MediaPlayer captured in onPrepared; null until the first video is prepared, which is why
     * showVideoPane checks it.
     */
    private MediaPlayer mp;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Set through setDbResult; prepareAlert shows it, and a null value closes the alert at once.
     */
    private String dbResult;
    private AskDbTask dbTask;

    /**
     * These four are read from string resources in duringCreateView and combined with the server
     * settings in setVideoUri and getUrl.
     */
    private String VIDEOURLSCHEME;
    /**
     * Set by the info listener when the first frame renders (the video is paused there) and polled
     * by the startVideo thread.
     */
    private boolean videoLoaded;
    /**
     * Set by the error listener; startVideoRunnable reloads the video URI when it finds this set.
     */
    private boolean videoError;
    private String HTMLPAGESCHEME;
    private String HTMLPAGE;
    private String VIDEOURL;

    /**
     * MODE_NONE until setParameters picks a mode, so the first fixVisibilities hides all three
     * input views.
     */
    private int mMode = MODE_NONE;
    /**
     * Shared by the picture callback, onPreviewFrame and the text watcher; each input path calls
     * reset() before feeding it, and the capture thread polls isOk().
     */
    private final PhotoOrReaderHandler photoOrReaderHandler = new PhotoOrReaderHandler(this);

    /**
     * Last applied settings values; setParameters compares against them to decide what to rebuild.
     */
    private boolean mExternal;
    /**
     * Starts at -1 so the first setParameters call always sees a change from 0 or 1 and applies
     * the mode.
     */
    private int mVisible = -1;
    private Settings settings;
    /**
     * 0 picks the first supported size, 1 the middle one and anything else the last; mResIdx
     * caches the chosen index, and -1 means recompute at the next camera open.
     */
    private int mResolution = -1;
    private int mResIdx = -1;
    private int previewWidth, previewHeight;
    private int mAppearance; // TODO: Not yet used!

    // Private data needed for Weight/Price/Points - begin
    private final DecimalFormat df = new DecimalFormat("0.00");
    private final DecimalFormat wf = new DecimalFormat("0.000");
    private int mSettingsMode = -1;
    private String points;
    private String weight;
    private String price;
    private String description;
    /**
     * Last applied server; a change stops the video and reloads it from the new server.
     */
    private String mServer;
    /**
     * Last applied images server; a change triggers refresh().
     */
    private String mImagesServer;
    // Private data needed for Weight/Price/Points - end

    private Camera camera;

    /**
     * Each toast is created on first failure and reused on later ones, and onPause cancels any
     * that is showing.
     */
    private Toast detectorError = null;
    private Toast cameraError = null;

    /**
     * -1 marks that no format mask has been applied yet; setParameters rebuilds the detector
     * whenever the computed mask differs.
     */
    private int mFormat = -1;
    private final Object barcodeFoundLock = new Object();
    private final Object startedVideoLock = new Object();

    /**
     * Set in onPause and cleared in onResume; timers, capture threads and video threads check it
     * before touching the camera or the UI.
     */
    private boolean paused;
    private ToneGenerator toneG;

    /**
     * Runs on a new thread for each timer tick. Outside reader mode it opens the camera if needed,
     * and in picture mode fires takePicture with the handler as the JPEG callback. A watcher
     * thread then polls isOk every 100 ms, restarts the preview that takePicture stops, and clears
     * processing so the next tick can start. In reader mode no camera is used and the watcher
     * waits on the handler, which the text watcher feeds.
     */
    private final Runnable useCameraOrReader = new Runnable() {
        @Override
        public void run() {
            if(!paused) {
                t0 = Calendar.getInstance().getTimeInMillis();
                if (mMode != MODE_READER)
                    setupCamera();
                try {
                    if (mMode == MODE_PICTURE) {
                        photoOrReaderHandler.reset();
                        camera.takePicture(null, null, photoOrReaderHandler);
                    }
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Waits with no time limit; the reset() before takePicture makes this
                            // wait for the picture just requested.
                            while (!photoOrReaderHandler.isOk()) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Skips restarting the preview once onPause has begun releasing the
                            // camera.
                            if (!paused) {
                                if (mMode != MODE_READER)
                                    camera.startPreview();
                            }
                            // Cleared under the same monitor TimerMethod uses for its
                            // check-and-set.
                            synchronized (MainFragment.this) {
                                processing = false;
                            }
                        }
                    });
                    t.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // No waiting thread was started to clear 'processing', e.g. with no camera open
                    // yet, so the next tick may try again.
                    synchronized (MainFragment.this) {
                        processing = false;
                    }
                }
            }
        }
    };

    private long t0, t1;

    //  Use only when operational is true. Update UI with the picture and add the alert element when
    //  we have a barcode result.
    private final Runnable UpdateUI = new Runnable()
    {
        // Posted to the UI thread by afterProcessing. clearTimer must run before prepareAlert,
        // because prepareAlert stores its alert-hide timer in mTimer and clearing afterwards would
        // cancel it.
        @Override
        public void run()
        {
            if(mMode==MODE_PICTURE)
                imgView.setImageBitmap(myBitmap); // Update UI with the frame picture
            if (barcodeFound) {
                clearTimer();
                prepareAlert(); // In case a barcode is found, add the alert element
            }
            // beforeTextChanged switches visibility changes off while reader text arrives; this
            // switches them back on and hides the navigation bar again.
            if (!((BarcodeActivity) fragmentActivity).areVisibilityChangesAllowed()) {
                ((BarcodeActivity) fragmentActivity).allowVisibilityChanges(true);
                iFullScreenFunc.setNavVisibility(fragmentActivity, false);
            }
        }
    };

    //  Use when alert not needed anymore. Remove the alert element after a few seconds when we
    //  show a barcode result
    private final Runnable HideAlert = new Runnable()
    {
        // Posted by closeAlert; fixVisibilities shows the mode's input view again, which
        // onAlertReady had hidden.
        @Override
        public void run() {
            alert.setVisibility(View.INVISIBLE);
            fixVisibilities();
        }
    };

    /**
     * Factory that sets the root layout id on each new instance.
     */
    public static MainFragment newInstance() {
        MainFragment fm = new MainFragment();
        fm.setRootLayoutId(R.layout.fragment_main);
        return fm;
    }

    /**
     * Reads the resource strings, wires the video listeners and the input field, and finds the
     * views before doInit runs last; doInit calls setParameters, which needs imgView, surfaceView,
     * inputView and videoView to be found already.
     */
    @Override
    public void duringCreateView(View rootView) {
        super.duringCreateView(rootView);

        VIDEOURLSCHEME = getString(R.string.videoURLScheme);
        VIDEOURL       = getString(R.string.videoUrl);
        HTMLPAGESCHEME = getString(R.string.htmlpageScheme);
        HTMLPAGE       = getString(R.string.htmlpage);

        videoLoaded   = false;
        videoError    = false;

        // The video stays below surfaceView, which is put on top further down.
        videoView = root.findViewById(R.id.videoView);
        videoView.setZOrderMediaOverlay(false);
        videoView.setZOrderOnTop(false);

        // Mutes the player when it is prepared, so preloading plays silently until
        // startVideoRunnable raises the volume.
        videoView.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        MainFragment.this.mp = mp;
                        mp.setVolume(0.0f,0.0f);
                    }
                });

        videoView.setOnInfoListener(
                new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Only the first rendering start of a load is handled: it pauses on the
                        // first frame and marks the video loaded, so a later startVideo can begin
                        // playing at once. setVideoUri clears videoLoaded for the next load.
                        if(!videoLoaded && what==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            videoView.pause();
                            videoLoaded = true;
                            return true;
                        }
                        return false;
                    }
                });

        videoView.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer player, int arg1, int arg2) {
                        // Only records the error; startVideoRunnable reloads the URI when it sees
                        // the flag.
                        videoError = true;
                        return false;
                    }
                });

        videoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        // At the end of playback, stopVideoRunnable hides the video and reloads
                        // it, so the next start again begins from a preloaded first frame.
                        stopVideo();
                    }
                });

        inputView  = root.findViewById(R.id.input);
        // TYPE_NULL keeps the soft keyboard away while text still arrives through key events.
        inputView.setInputType(InputType.TYPE_NULL); // Disable the keyboard
        // API 21 and up can switch the soft keyboard off on focus directly; older versions hide it
        // on every focus change instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputView.setShowSoftInputOnFocus(false);
        } else {
            inputView.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    iFunc.hideSoftKeyboard(inputView);
                    iFullScreenFunc.setNavVisibility(fragmentActivity, false);
                }
            });
        }
        // Debounces typed input. Each non-empty change stamps `after`, and the first change of a
        // burst starts a thread that waits until KEYBOARD_DELAY ms pass with no new change. For
        // example, keystrokes at 0, 50 and 100 ms give one hand-over of the whole string at about
        // 700 ms.
        inputView.addTextChangedListener(new TextWatcher() {
            private String str;
            private long after;
            private Thread t;
            // Waits until no input arrived for KEYBOARD_DELAY ms, then hands the text over as a barcode
            private final Runnable runnable_EditTextWatcher = new Runnable() {
                @Override
                public void run() {
                    // Re-reads the clock on each pass instead of sleeping a fixed time, so a
                    // keystroke that moves `after` forward extends the wait.
                    while ((System.currentTimeMillis() - after) <= KEYBOARD_DELAY) {
                    }
                    Log.d("Debug_EditTEXT_watcher", "(System.currentTimeMillis()-after)>"+KEYBOARD_DELAY+" ->  " + (System.currentTimeMillis() - after) + " > " + str);
                    // The handler is reset before each new input, as in the camera paths.
                    photoOrReaderHandler.reset();
                    photoOrReaderHandler.onReadBarcode(str.trim());
                    // Clearing t lets the next afterTextChanged start a new waiting thread.
                    t = null;
                }
            };

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // We expect AVD is in full screen mode, but not the status bar as this is needed for the showKeyboard
                if(((BarcodeActivity) fragmentActivity).areVisibilityChangesAllowed())
                    ((BarcodeActivity) fragmentActivity).allowVisibilityChanges(false);
                // Workaround: In API 20 and below, the android system does periodic full screen mode checks
                //             and reverts to status bar and navigation bar. This workaround hides the keyboard.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                    iFunc.hideSoftKeyboard(inputView);
                }
                // end of workaround to hide the keyboard
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Holds the latest full text, which the waiting thread reads when it finishes.
                str = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text, such as the clear done by onAlertReady, starts no thread.
                if (s.toString().length() > 0) {
                    after = System.currentTimeMillis();
                    if (t == null) {
                        t = new Thread(runnable_EditTextWatcher);
                        t.start();
                    }
                }
            }
        });
        surfaceView = root.findViewById(R.id.surfaceView);
        // Kept on top of the video; setupCamera gives its holder to the camera as the preview
        // display.
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.setZOrderOnTop(true);
        surfaceHolder = surfaceView.getHolder();
        imgView = root.findViewById(R.id.imageView);

        // Uses only imgView, surfaceView and inputView, which are already found; on first creation
        // mMode is still MODE_NONE, so all three are hidden.
        fixVisibilities();
        // Alert
        alert  = root.findViewById(R.id.alert);
        alertSimple = root.findViewById(R.id.alertSimple);
        alertNormal = root.findViewById(R.id.alertNormal);
        txtView = root.findViewById(R.id.txtContent);
        descrView = root.findViewById(R.id.description);
        weightLabel = rootView.findViewById(R.id.weightlabel);
        weightView = root.findViewById(R.id.weight);
        weightUnit = root.findViewById(R.id.kg);
        priceLabel = root.findViewById(R.id.pricelabel);
        priceView = root.findViewById(R.id.price);
        priceUnit = root.findViewById(R.id.euro);
        pointsLabel = root.findViewById(R.id.pointslabel);
        pointsView = root.findViewById(R.id.points);
        pointsUnit = root.findViewById(R.id.pointunit);
        // Kept last because setParameters, reached through doInit, uses the views found above.
        doInit(fragmentActivity);
    }

    /**
     * Shows and enables only the current mode's input view and hides and disables the other two.
     * With visible on, the picture or preview view is sized imgWidth×imgHeight; otherwise it is
     * sized 1×1 and stays active. For example, preview mode with visible off gives a visible 1×1
     * surfaceView that the camera still draws into. The reader field is always 1×1, and the active
     * view is brought to front and focused so typed text reaches it.
     */
    private void fixVisibilities() {
        // In this routine we use Views of type View, because ImageView IS-A View
        View v = null;
        int imgViewFlag = View.INVISIBLE;
        int svFlag = View.INVISIBLE;
        int etFlag = View.INVISIBLE;
        boolean ivEnabled = false;
        boolean svEnabled = false;
        boolean etEnabled = false;
        if(mMode == MODE_PICTURE) {
            imgViewFlag = View.VISIBLE;
            ivEnabled = true;
            v = imgView;
        }
        else if (mMode == MODE_PREVIEW) {
            svFlag = View.VISIBLE;
            svEnabled = true;
            v = surfaceView;
        }
        else if (mMode == MODE_READER) {
            etFlag = View.VISIBLE;
            etEnabled = true;
            v = inputView;
        }

        if (v != null) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = (mVisible > 0 && mMode != MODE_READER) ? imgWidth : 1; // EditText needs to see imgWidth=1 everytime here as otherwise it fires up the soft keyboard!
            params.height = (mVisible > 0 && mMode != MODE_READER) ? imgHeight : 1;
            v.setLayoutParams(params);
        }
        imgView.setVisibility(imgViewFlag);
        imgView.setEnabled(ivEnabled);
        surfaceView.setVisibility(svFlag);
        surfaceView.setEnabled(svEnabled);
        inputView.setVisibility(etFlag);
        inputView.setEnabled(etEnabled);

        if (v != null) {
            v.bringToFront();
            v.requestFocus();
        }
    }

    /**
     * Nulling toneG lets onAlertReady create a new tone generator if the fragment is used again.
     */
    @Override
    public void onDetach() {
        if(detector!=null) {
            detector.release();
            detector = null;
        }
        if (toneG != null) {
            toneG.release();
            toneG = null;
        }
        videoView.stopPlayback(); // Do it in any case
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be cleared before startTimer, which does nothing while paused.
        paused = false;
        // Reader mode needs the focus back on the hidden field; the camera modes warn when the
        // detector is not ready.
        if(mMode == MODE_READER)
            inputView.requestFocus();
        else {
            if (!operational)
                showToast("Detector not yet operational!");
        }
        startTimer();
    }

    @Override
    public void onPause() {
        // Set first so capture and video threads that are still running stop touching the camera
        // and the UI.
        paused = true;
        clearTimer();
        closeCamera();
        clearTask();
        // The hide timer and the lookup are cancelled above, so a shown or pending alert ends here
        // and preview frames are read again after the resume.
        if (barcodeFound)
            closeAlert();
        innerStopVideo();
        // Cleared so that a capture thread still waiting on the handler cannot block the first
        // tick after resume.
        synchronized (this) {
            processing = false;
        }
        if(detectorError!=null)
            detectorError.cancel();
        if(cameraError!=null)
            cameraError.cancel();
        super.onPause();
    }

    /**
     * In preview mode the frame callback is removed before stopping, so onPreviewFrame gets no
     * more frames from a camera that is about to be released.
     */
    private void closeCamera() {
        if (camera != null) {
            if(mMode==MODE_PREVIEW)
                camera.setPreviewCallback(null);
            camera.stopPreview();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            camera.release();
            camera = null;
        }
    }

    private void showToast(String s) {
        Toast.makeText(appContext, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates a new Timer on each call. Picture mode repeats so a new photo is taken each period.
     * Reader and preview modes run one tick, because that tick sets up a continuous source
     * (preview callback or text watcher), and closeAlert starts the timer again after each result.
     * MODE_NONE schedules nothing.
     */
    private void startTimer() {
        if(!paused) {
            mTimer = new Timer();
            final TimerTask tTask = new TimerTask() {
                public void run() {
                    TimerMethod();
                }
            };

            // The clock from which we take images
            if (mMode == MODE_PICTURE)
                mTimer.schedule(tTask, TIMER_DELAY, TIMER_PERIOD);
            else if (mMode==MODE_READER || mMode==MODE_PREVIEW)
                mTimer.schedule(tTask,TIMER_DELAY);
        }
    }

    private void clearTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Finishes the activity when there is no camera or no front camera, in every mode including
     * reader mode; otherwise reads the view sizes and applies the settings.
     */
    private void doInit(Activity activity) {
        boolean camera_ok=false;
        //check for camera.
        if(!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            showToast("No camera on this device");
        }
        else {
            cameraId = findFrontFacingCamera();
            if(cameraId < 0)
                showToast("No front facing camera found.");
            else
                camera_ok = true;
        }
        if(!camera_ok)
            activity.finish();
        else {
            imgWidth = (int) appContext.getResources().getDimension(R.dimen.imgwidth);
            imgHeight = (int) appContext.getResources().getDimension(R.dimen.imgheight);
            setParameters();
        }
    }

    /**
     * Returns the index of the first front-facing camera, or -1 when there is none.
     */
    private int findFrontFacingCamera() {
        int cameraId = -1;

        //Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                Log.d(DEBUG_TAG, "Camera found");
                cameraId = i;
                break;
            }
        }

        return cameraId;
    }

    /**
     * The check-and-set under the lock lets a tick that arrives while a round is still in
     * progress, such as the 500 ms repeats in picture mode, return without starting a second one.
     * The round runs on its own thread so the Timer thread is not blocked.
     */
    private void TimerMethod() {
        if(!paused) {
            synchronized (this) {
                if(processing) {
                    return;
                }
                processing = true;
            }
            Thread t = new Thread(useCameraOrReader);
            t.start();
        }
    }

    /**
     * Acts only while the camera is null, so an open camera is reused across ticks. When the
     * listener reports a denied permission, the activity finishes on the UI thread. Otherwise
     * missing permissions are collected as bits, bit 0 for camera and bit 1 for internet; for
     * example, only internet missing gives flag 2 and a request for internet alone. The request is
     * asynchronous, so that call opens no camera and a later call tries again.
     */
    private void setupCamera() {
        Camera camera = this.camera;
        try {
            if (camera == null) {
                if (mListener.DeniedPermission()) {
                    fragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Can't continue without permission to use camera or internet");
                            fragmentActivity.finish();
                        }
                    });
                } else {
                    int flag = 0;
                    String[] permissions = {android.Manifest.permission.CAMERA, android.Manifest.permission.INTERNET};
                    for (int i = 0; i < permissions.length; i++) {
                        if (ContextCompat.checkSelfPermission(fragmentActivity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                            flag |= (1 << i);
                        }
                    }
                    if (flag != 0) {
                        flag &= 3;
                        String[] reqPermissions;
                        if (flag == 3)
                            reqPermissions = permissions;
                        else if (flag == 1)
                            reqPermissions = new String[]{permissions[0]};
                        else
                            reqPermissions = new String[]{permissions[1]};
                        ActivityCompat.requestPermissions(fragmentActivity, reqPermissions,
                                MY_PERMISSIONS_CAMERA_INTERNET);
                    } else {
                        // With both permissions granted, opens the front camera and configures it
                        // once.
                        this.camera = camera = Camera.open(cameraId);
                        //Getting the camera parameters
                        Parameters prm = camera.getParameters();
                        prm.setColorEffect(Parameters.EFFECT_NONE);
                        List<String> focusModes = prm.getSupportedFocusModes();
                        // Auto focus is set only when the device lists it.
                        if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
                            prm.setFocusMode(Parameters.FOCUS_MODE_AUTO);
                        }
                        // Picture mode sizes from picture sizes and sends its preview to the
                        // placeholder texture. Preview mode uses NV21 preview frames, which
                        // onPreviewFrame assumes when building its YuvImage.
                        List<Size> sizes;
                        if (mMode == MODE_PICTURE) {
                            sizes = prm.getSupportedPictureSizes();
                        } else {
                            prm.setPreviewFormat(ImageFormat.NV21);
                            sizes = prm.getSupportedPreviewSizes();
                        }
                        // Chosen once per resolution setting. For example, with 7 sizes,
                        // resolution 0 gives index 0, 1 gives 3 and 2 gives 6. setParameters
                        // resets mResIdx to -1 when the mode or resolution changes, so the index
                        // always refers to the current mode's list.
                        if (mResIdx < 0) {
                            if (mResolution == 0)
                                mResIdx = 0;
                            else if (mResolution == 1)
                                mResIdx = sizes.size() / 2;
                            else
                                mResIdx = sizes.size() - 1;
                        }
                        int w = sizes.get(mResIdx).width;
                        int h = sizes.get(mResIdx).height;
                        if (mMode == MODE_PICTURE) {
                            prm.setPictureSize(w, h);
                            camera.setPreviewTexture(surfaceTexture);
                        } else {
                            prm.setPreviewSize(w, h);
                            // Stored for onPreviewFrame, which needs the frame size to decode the
                            // raw bytes.
                            previewWidth = w;
                            previewHeight = h;
                            camera.setPreviewDisplay(surfaceHolder);
                            camera.setPreviewCallback(this);
                        }
                        camera.setParameters(prm);
                        // Started in both modes; takePicture in picture mode needs a running
                        // preview.
                        camera.startPreview();
                    }
                }
            }
        } catch(Exception e) {
            if(this.camera!=null) {
                closeCamera();
                this.camera = null;
            }
            if(cameraError==null)
                cameraError = Toast.makeText(appContext, "Could not set up the camera!", Toast.LENGTH_LONG);
            cameraError.show();
            e.printStackTrace();
        }
    }

    private void prepareAlert() {
        prepareSimpleAlert(dbResult);
    }

    /**
     * A null result closes the alert at once, so capture resumes without showing anything;
     * otherwise the simple alert shows the text and the normal layout is removed.
     */
    public void prepareSimpleAlert(String s) {
        if(s!=null) {
            alertSimple.setVisibility(View.VISIBLE);
            alertNormal.setVisibility(View.GONE);
            alertSimple.setText(s);
            onAlertReady();
        }
        else
            closeAlert();
    }

    /**
     * Hides the mode's input view behind the alert and clears the reader field; the watcher
     * ignores that empty text. closeAlert is then scheduled ALERT_DELAY ms later on mTimer, so
     * clearTimer in onPause cancels it.
     */
    private void onAlertReady() {
        // The tone plays at full volume for 150 ms.
        if (toneG == null)
            toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
        // After barcode found, keep surfaceView on foreground only to take the preview, then hide
        // Same for the imageView, etc.
        View v = mMode==MODE_PICTURE ? imgView : (mMode==MODE_PREVIEW ? surfaceView: inputView);
        if(mMode!=MODE_PICTURE && mMode!=MODE_PREVIEW)
            inputView.setText(STRING_EMPTY);
        v.setVisibility(View.INVISIBLE);
        alert.setVisibility(View.VISIBLE);
        // Delay the hiding of alert
        mTimer = new Timer();
        mTimer.schedule(
                new TimerTask() {
                    public void run() {
                        closeAlert();
                    }
                }, ALERT_DELAY);
    }

    private void closeAlert() {
        // This runs off the UI thread, or on it from onPause, so view changes go through HideAlert.
        // Resetting barcodeFound lets preview frames through again. Closing the camera and
        // restarting the timer makes the next tick reopen it.
        points = weight = price = description = barcode = null;
        fragmentActivity.runOnUiThread(HideAlert);
        synchronized (barcodeFoundLock) {
            barcodeFound = false;
        }
        // Start capturing again
        closeCamera();
        startTimer();
    }

    /**
     * Decodes the JPEG bytes into myBitmap. Detector readiness is checked lazily, since it can
     * become ready after setParameters built the detector, and while it is not ready only the
     * error toast is shown.
     */
    public void GetPicture(final byte[] data) {
        if(!paused) {
            myBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Check whether the detector dependencies are downloaded and operational. When the check is done with success, operational=true & the next
            // check is ignored!
            if(!operational && detector!=null)
                operational = detector.isOperational();
            // If detector is still not operational, then just return
            if(!operational) {
                if (detectorError==null)
                    detectorError = Toast.makeText(appContext, "Could not set up the detector!", Toast.LENGTH_LONG);
                detectorError.show();
            } else {
                Frame frame = new Frame.Builder().setBitmap(myBitmap).build();

                processFrame(frame);
            }
        }
    }

    public void GetReadText(final String readText) {
        if(!paused)
            processReadText(readText);
    }

    /**
     * Drops the reference to the finished lookup and posts UpdateUI to the UI thread.
     */
    void afterProcessing() {
        clearTask();
        fragmentActivity.runOnUiThread(UpdateUI);
    }

    private void clearTask() {
        if (dbTask != null) {
            dbTask.cancel(true);
            dbTask = null;
        }
    }



    /**
     * Takes the raw value of the first detected barcode. barcodeFound is set before the lookup
     * starts so onPreviewFrame drops frames during the lookup and the alert; an empty result only
     * clears barcode.
     */
    private void processFrame(Frame frame) {
        SparseArray<Barcode> barCodes = detector.detect(frame);
        if (barCodes != null && barCodes.size() > 0) {
            synchronized (barcodeFoundLock) {
                barcodeFound = true;
            }
            barcode = barCodes.valueAt(0).rawValue;
            processBarcode();
        }
        else {
            barcode = null;
        }
    }

    /**
     * Accepts any text of at least MIN_BARCODE_LENGTH characters, for example "ABC", without
     * detector checks.
     */
    private void processReadText(String readText) {
        if (readText != null && readText.length() >= MIN_BARCODE_LENGTH) {
                synchronized (barcodeFoundLock) {
                    barcodeFound = true;
                }
            barcode = readText;
            processBarcode();
        }
        else {
            barcode = null;
        }
    }

    /**
     * Any lookup still running is cancelled before a new one starts with the current barcode.
     * THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks rather than queue on the default
     * serial executor.
     */
    private void processBarcode() {
        clearTask();
        dbTask = new AskDbTask(this, settings);
        dbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, barcode);
    }

    /**
     * Resets the flags so startVideo can run again and a new load can be recognised, gives the
     * space back to wv, and stops playback. It is called from stopVideoRunnable on the UI thread
     * and from onPause.
     */
    public void innerStopVideo() {
        synchronized (startedVideoLock) {
            startedVideo = false;
        }
        videoLoaded   = false;
        videoError    = false;
        showVideoPane(false);
        videoView.stopPlayback();
    }

    /**
     * Callable from page JavaScript. The check-and-set on startedVideo ignores repeated calls
     * while one start is pending or playing. A thread then polls every 100 ms until the video is
     * loaded. After VIDEO_TIMEOUT ms without loading, stopVideo reloads it. If paused ends the
     * wait early, nothing is started, and onPause has already reset startedVideo through
     * innerStopVideo.
     */
    @JavascriptInterface
    public void startVideo() {
        if(!paused) {
            synchronized (startedVideoLock) {
                if (startedVideo)
                    return;
                startedVideo = true;
            }
            // Wait until the video is loaded, or give up after VIDEO_TIMEOUT ms
            Thread t = new Thread() {
                @Override
                public void run() {
                    int c = 0;
                    while (!paused && !videoLoaded && c<VIDEO_TIMEOUT) {
                        c+=100;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if(c >= VIDEO_TIMEOUT)
                        stopVideo();
                    else {
                        if (!paused)
                            fragmentActivity.runOnUiThread(startVideoRunnable);
                    }
                }
            };
            t.start();
        }
    }

    private void stopVideo() {
        fragmentActivity.runOnUiThread(stopVideoRunnable);
    }

    /**
     * If loaded, swaps the video in, restores full volume and resumes from the paused first frame;
     * after an error it loads the URI again instead.
     */
    Runnable startVideoRunnable = new Runnable() {
        @Override
        public void run() {
            if(videoLoaded) {
                showVideoPane(true);
                mp.setVolume(1.0f, 1.0f);
                videoView.start();
            }
            else if(videoError) {
                setVideoUri();
                videoError = false;
            }
        }
    };

    /**
     * Switches between wv and the video by shrinking one to 1×1 rather than hiding it: with b true
     * the video fills the parent and wv is 1×1, and with b false it is the reverse. The player's
     * volume follows, 1 or 0.
     */
    private void showVideoPane(boolean b) {
        LinearLayout.LayoutParams lpw = (LinearLayout.LayoutParams) wv.getLayoutParams();
        LinearLayout.LayoutParams lpv = (LinearLayout.LayoutParams) videoView.getLayoutParams();
        lpw.width  = b? 1 : ViewGroup.LayoutParams.FILL_PARENT;
        lpw.height = b? 1 : ViewGroup.LayoutParams.FILL_PARENT;
        lpv.width  = b? ViewGroup.LayoutParams.FILL_PARENT : 1;
        lpv.height = b? ViewGroup.LayoutParams.FILL_PARENT : 1;
        wv.setLayoutParams(lpw);
        videoView.setLayoutParams(lpv);
        if(mp!=null)
            mp.setVolume(b?1:0,b?1:0);
    }

    /**
     * Stops the video and reloads it, so the info listener pauses it on its first frame again.
     */
    Runnable stopVideoRunnable = new Runnable() {
        @Override
        public void run() {
            innerStopVideo();
            setVideoUri();
        }
    };

    /**
     * Builds the URI from the video scheme, settings.server and the video path. videoLoaded is
     * cleared so the info listener pauses this load again, and start() is needed for rendering to
     * begin and reach that listener.
     */
    private void setVideoUri() {
        videoLoaded = false;
        StringBuilder sb = new StringBuilder();
        sb.append(VIDEOURLSCHEME).append(CDD).append(this.settings.server).append(VIDEOURL);
        videoView.setVideoURI(Uri.parse(sb.toString()));
        videoView.seekTo(0);
        videoView.start();
    }

    /**
     * Called from doInit and public for later settings changes. Server changes reload the page or
     * the video. A change of external, mode or visible recomputes mMode (reader whenever external,
     * regardless of settings.mode) and the views. Any of those or a resolution change clears
     * mResIdx and releases the camera. For example, a resolution change alone does both without
     * calling fixVisibilities.
     */
    public void setParameters() {
        settings = mListener.getSettings();
        int local_visible = settings.visible ? 1 : 0;

        // getUrl builds the page URL from this same imagesServer setting.
        if(!TextUtils.equals(mImagesServer, settings.imagesServer)) {
            mImagesServer = settings.imagesServer;
            refresh();
        }

        if(!TextUtils.equals(mServer, settings.server)) {
            mServer = settings.server;
            videoView.stopPlayback();
            setVideoUri();
        }
        if( mExternal        != settings.external   ||
                mSettingsMode    != settings.mode       ||
                mResolution      != settings.resolution ||
                mVisible         != local_visible
                ) {
            if (mExternal != settings.external ||
                    mSettingsMode != settings.mode ||
                    mVisible != local_visible) {
                mExternal = settings.external;
                mSettingsMode = settings.mode;
                mMode  = mExternal ? MODE_READER : mSettingsMode;
                mVisible = local_visible;
                fixVisibilities();
            }
            mResolution      = settings.resolution;
            mResIdx = -1;
            // Releasing the camera makes the next setupCamera reopen it with the new mode's size
            // list and resolution.
            if(camera!=null) {
                camera.release();
                camera = null;
            }
        }
        // The mask is an OR of format flags; for example, qr and ean13 selected give QR_CODE |
        // EAN_13.
        int scanFormat = 0;
        if(settings.all)
            scanFormat = Barcode.ALL_FORMATS;
        else {
            if(settings.aztec) scanFormat |= Barcode.AZTEC;
            if(settings.calendarevent) scanFormat |= Barcode.CALENDAR_EVENT;
            if(settings.codabar) scanFormat |= Barcode.CODABAR;
            if(settings.code128) scanFormat |= Barcode.CODE_128;
            if(settings.code39) scanFormat |= Barcode.CODE_39;
            if(settings.code93) scanFormat |= Barcode.CODE_93;
            if(settings.contact) scanFormat |= Barcode.CONTACT_INFO;
            if(settings.datamatrix) scanFormat |= Barcode.DATA_MATRIX;
            if(settings.drvlic) scanFormat |= Barcode.DRIVER_LICENSE;
            if(settings.ean13) scanFormat |= Barcode.EAN_13;
            if(settings.ean8) scanFormat |= Barcode.EAN_8;
            if(settings.email) scanFormat |= Barcode.EMAIL;
            if(settings.geo) scanFormat |= Barcode.GEO;
            if(settings.isbn) scanFormat |= Barcode.ISBN;
            if(settings.itf) scanFormat |= Barcode.ITF;
            if(settings.pdf417) scanFormat |= Barcode.PDF417;
            if(settings.phone) scanFormat |= Barcode.PHONE;
            if(settings.product) scanFormat |= Barcode.PRODUCT;
            if(settings.qr) scanFormat |= Barcode.QR_CODE;
            if(settings.sms) scanFormat |= Barcode.SMS;
            if(settings.text) scanFormat |= Barcode.TEXT;
            if(settings.upca) scanFormat |= Barcode.UPC_A;
            if(settings.upce) scanFormat |= Barcode.UPC_E;
            if(settings.url) scanFormat |= Barcode.URL;
            if(settings.wifi) scanFormat |= Barcode.WIFI;
        }
        // The detector is rebuilt only when the mask changes. isOperational can still be false
        // right after building, which GetPicture checks again on each picture.
        if(scanFormat!=mFormat) {
            mFormat = scanFormat;
            operational = false;
            if(detector!=null)
                detector.release();
            detector = new BarcodeDetector.Builder(appContext).setBarcodeFormats(mFormat).build();
            operational = detector.isOperational();
        }
    }

    /**
     * Gives AbsWebHost the view ids from fragment_main.
     */
    @Override
    protected void setInterfaceVariables() {
        webViewID = R.id.webView1;
        errorButtonID = R.id.button1;
        errorMessageID = R.id.errmsg;
        fixedUrl = false;
        htmlID = -1;
    }

    /**
     * In preview mode every frame arrives here unless a barcode is being handled. The NV21 frame
     * is compressed to a JPEG at quality 100 using the stored preview size, and the bytes go to
     * the handler's onPictureTaken, the same callback takePicture uses, so both camera modes share
     * the picture path.
     */
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        if(!paused) {
            synchronized (barcodeFoundLock) {
                if (barcodeFound) {
                    return;
                }
            }
            photoOrReaderHandler.reset();

            Rect rect = new Rect(0, 0, previewWidth, previewHeight);
            YuvImage img = new YuvImage(bytes, ImageFormat.NV21, previewWidth, previewHeight, null);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            img.compressToJpeg(rect, 100, outStream);
            try {
                outStream.flush();
                byte[] byt = outStream.toByteArray();

                photoOrReaderHandler.onPictureTaken(byt, camera);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the lookup result for prepareAlert; this call changes no view.
     */
    public void setDbResult(String dbResult) {
        this.dbResult = dbResult;
    }

    /**
     * Builds the page URL as scheme + "://" + imagesServer + page path from the current settings.
     */
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        return sb.append(HTMLPAGESCHEME).append(CDD).append(settings.imagesServer).append(HTMLPAGE).toString();
    }
}
