/*
 * Runs a camera screen where a native tracker finds reference markers in live frames, then lets
 * the user freeze a frame, set each marker's real-world type, add line or rectangle measure
 * objects, step through them and save the annotated image. The mLiveState flag splits everything
 * into a live mode, where onCameraFrame runs detection on each frame, and a frozen mode, where the
 * camera is disabled and renderObject redraws the last frame with overlays after every change. All
 * controls are built in code in onCreate, sized and placed by factors scaled from a 1920x1080
 * layout. onResume must load OpenCV and build mNativeDetector before frames or button handlers use
 * it. Touches are mapped from screen to frame coordinates and forwarded to the tracker, with
 * marker confirmation run on a worker thread.
 */
package org.bravelin.robot.rulercamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraActivity;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.android.JavaCameraView;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Acting as the camera listener means the bridge view calls onCameraViewStarted, onCameraFrame and
 * onCameraViewStopped here, and getCameraViewList hands that same view to the base class.
 */
public class FdActivity extends CameraActivity implements CvCameraViewListener2 {
    /**
     * Created once in onCreate and reused for every marker-type dialog after a confirm touch, so
     * each use overwrites the title and adapter set by the previous one.
     */
    AlertDialog.Builder alert;
    /**
     * Menu ids in the same order as the adapter labels, so a dialog position indexes straight into
     * this array.
     */
    int []markerList;
    private static final String TAG = "OCVSample::Activity";
    private static final Scalar FACE_RECT_COLOR = new Scalar(0, 255, 0, 255);
    /**
     * These two constants index mDetectorName and are the values mDetectorType may hold.
     */
    public static final int JAVA_DETECTOR = 0;
    public static final int NATIVE_DETECTOR = 1;
    private MenuItem mItemFace50;
    private MenuItem mItemFace40;
    private MenuItem mItemFace30;
    private MenuItem mItemFace20;
    private MenuItem mItemType;
    private Mat mRgba;
    private Mat mGray;
    private File mCascadeFile;
    private CascadeClassifier mJavaDetector;
    private DetectionBasedTracker mNativeDetector;
    private CameraBridgeViewBase mOpenCvCameraView;
    /**
     * Starts as native, so setDetectorType(NATIVE_DETECTOR) does nothing until the type has been
     * switched away once.
     */
    private int mDetectorType = NATIVE_DETECTOR;
    private String[] mDetectorName;
    /**
     * A fraction of the frame height; onCameraFrame turns it into mAbsoluteFaceSize, for example
     * 720 rows times 0.2 gives 144.
     */
    private float mRelativeFaceSize = 0.2f;
    /**
     * Zero means the size has not been computed yet, so the next frame recomputes it and passes it
     * to the tracker.
     */
    private int mAbsoluteFaceSize = 0;
    /**
     * True while frames are processed live; false once a frame is frozen for selection, measuring
     * and saving. Almost every handler branches on it.
     */
    private boolean mLiveState = true;
    private InterstitialAd mInterstitialAd;
    /**
     * Shared by all instances; onPause cancels whichever timer is current, and onResume makes a
     * new one because a cancelled Timer cannot schedule further tasks.
     */
    static Timer timer = new Timer();
    /**
     * The progress dialog shown while a confirm touch is processed; the worker thread dismisses it
     * when touchAction returns.
     */
    ProgressDialog dialog = null;

    /**
     * Fills the name table in the order set by the detector constants, so
     * mDetectorName[mDetectorType] gives the label for the current type.
     */
    public FdActivity()
    {
        mDetectorName = new String[2];
        mDetectorName[JAVA_DETECTOR] = "Java";
        mDetectorName[NATIVE_DETECTOR] = "Native (tracking)";
        Log.i(TAG, "Instantiated new " + this.getClass());
    }

    @Override
    public View onCreateView(String s, Context context, AttributeSet attrs) {
        return super.onCreateView(s, context, attrs);
    }

    /**
     * On success this loads the native library, copies the cascade to a file, builds both
     * detectors (the native tracker only once, so a resume keeps its objects) and only then
     * enables the camera. Frames and button handlers dereference
     * mNativeDetector, so they depend on this having run.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status)
        {
            switch (status)
            {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");
                    // The native library is loaded before the cascade copy, ahead of the tracker
                    // built from it below.
                    System.loadLibrary("detection_based_tracker");
                    try
                    {
                        // Copy the bundled cascade into app storage so the classifier can read it from a file path.
                        InputStream is = getResources().openRawResource(R.raw.lbpcascade_frontalface);
                        File cascadeDir = getDir("cascade", Context.MODE_PRIVATE);
                        mCascadeFile = new File(cascadeDir, "lbpcascade_frontalface.xml");
                        FileOutputStream os = new FileOutputStream(mCascadeFile);

                        // Copies in 4096-byte chunks until read returns -1, so a cascade of any
                        // length is written in full.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1)
                        {
                            os.write(buffer, 0, bytesRead);
                        }

                        is.close();
                        os.close();

                        mJavaDetector = new CascadeClassifier(mCascadeFile.getAbsolutePath());
                        // A cascade that fails to parse leaves mJavaDetector null rather than
                        // holding an empty classifier.
                        if (mJavaDetector.empty())
                        {
                            Log.e(TAG, "Failed to load cascade classifier");
                            mJavaDetector = null;
                        }
                        else{
                            Log.i(TAG, "Loaded cascade classifier from " + mCascadeFile.getAbsolutePath());
                        }
                        if (mNativeDetector == null)
                            mNativeDetector = new DetectionBasedTracker(mCascadeFile.getAbsolutePath(), 0);

                        cascadeDir.delete();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
                    }
                    // Enabling sits outside the try, so the camera view starts even when the
                    // cascade copy throws.
                    mOpenCvCameraView.enableView();
                }
                break;
                // Any status other than success is left to the base callback's own handling.
                default:
                {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };

    /**
     * Gates the interstitial that saveObject loads; nothing here assigns it after this true
     * initializer.
     */
    boolean applyAD = true;
    boolean mHasCurrentPermissionsRequest = true;
    /**
     * Cleared at the start of every frame and set only when live detection reports markers in that
     * frame.
     */
    boolean drawDetectResult =false;

    /**
     * Draws straight onto the view's surface outside the frame callback; this is how frozen mode
     * shows changes, since a disabled view delivers no new frames. The frame goes down first and
     * the tracker overlays on top, then the canvas is posted. It returns false when lockCanvas
     * gives null because the surface does not exist yet, which is the signal onResume uses to
     * start retrying. The casts rely on onCreate building a JavaCameraView.
     */
    public boolean renderObject() {
        Canvas canvas = ((JavaCameraView)mOpenCvCameraView).getHolder().lockCanvas();
        if(canvas !=null) {
            ((JavaCameraView)mOpenCvCameraView).renderFrame(canvas);
            mNativeDetector.renderObject(canvas);
            ((JavaCameraView)mOpenCvCameraView).getHolder().unlockCanvasAndPost(canvas);
            return true;
        }
        return false;
    }

    /**
     * Renders the same frame and overlays as renderObject, but into an off-screen 1920x1080 bitmap
     * that is written as a JPEG into the camera folder.
     */
    public void saveObject() {
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
    	((JavaCameraView)mOpenCvCameraView).renderFrame(canvas);
        mNativeDetector.renderObject(canvas);
        // The target folder is a fixed path; mkdirs creates it and any missing parents when it
        // does not exist.
        File dst = new File("/storage/emulated/0/DCIM/Camera/");
        if(!dst.exists())
            dst.mkdirs();
        long systemTime = System.currentTimeMillis();
        Date mDate = new Date(systemTime);
        // Names have one-second resolution, so two saves in the same second open the same file
        // name, and FileOutputStream replaces the earlier file.
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String strSysTime=mFormat.format(mDate)+".jpg";
        File file = new File(dst,strSysTime);
        try{
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting, so compression loss is kept to a minimum.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            // Tell the media scanner about the new file so that it is immediately available to the user.
            MediaScannerConnection.scanFile(this, new String[] { file.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d("appname", "image is saved in gallery and gallery is refreshed.");
                        }
                    });
            Toast.makeText(FdActivity.this,getString(R.string.MSG_Save)+strSysTime, Toast.LENGTH_LONG).show();


        }
        catch(Exception e ){
            Log.i("eee", e.toString());
            Toast.makeText(FdActivity.this, e.toString(), Toast.LENGTH_LONG).show();

        }

        // Runs after every save, whether the write worked or not, building a new interstitial each
        // time and replacing the previous reference.
        if(applyAD) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);

            mInterstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("asd", "The interstitial wasn't loaded yet.");

                }

                @Override
                public void onAdLoaded() {
                    // The ad is shown from its own load callback, so it appears as soon as loading
                    // finishes, with no further user action.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("asd", "The interstitial wasn't loaded yet.");
                    }
                }

            });

        }

    }

    /**
     * Buttons are built and placed in code in onCreate; no layout resource is used for them.
     */
    Button btnCapture;
    ImageButton btnConfirm;
    Button btnObjectName;
    ImageButton btnAddMeasureObject;
    ImageButton btnPrev;
    ImageButton btnNext;
    ImageButton btnMainMenu;
    /**
     * Shows the tracker's description of the active object; an empty string clears the label.
     */
    void setObjectName(String name) {
        btnObjectName.setText(name);
    }

    /**
     * The add and confirm buttons share one position, so in frozen mode exactly one shows: confirm
     * while a marker or measure object is selected, add otherwise. In live mode both are hidden.
     */
    public void refreshButton() {
        if(mLiveState) {
            btnAddMeasureObject.setVisibility(View.INVISIBLE);
            btnConfirm.setVisibility(View.INVISIBLE);
        } else {
            if(mNativeDetector.GetSelectedMarkerObject() >= 0 ||
                    mNativeDetector.GetSelectedMeasrueObject() >=0 )
            {
                btnAddMeasureObject.setVisibility(View.INVISIBLE);
                btnConfirm.setVisibility(View.VISIBLE);
            } else {
                btnAddMeasureObject.setVisibility(View.VISIBLE);
                btnConfirm.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * An index of -1 clears that list's selection. This does nothing in live mode.
     */
    public  void setComplete() {

        if(!mLiveState) {
            mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MARKER, -1);
            mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MEASURE, -1);
            setObjectName("");
            refreshButton();
            renderObject();
        }
    }
    /**
     * Maps a marker menu id to the tracker's marker code. An unknown id sends nothing, and index
     * is passed through unchecked.
     */
    void setMarker(int index, int id) {
        if(id == R.id.A4 ){
            mNativeDetector.SetMarker(index,DetectionBasedTracker.MARKER_A4);
        }
        else if(id == R.id.credit_card ){
            mNativeDetector.SetMarker(index,DetectionBasedTracker.MARKER_CreditCard);
        }else if(id == R.id.A3 ) {
            mNativeDetector.SetMarker(index,DetectionBasedTracker.MARKER_A3);
        }else if(id == R.id.Block_15x15 ) {
            mNativeDetector.SetMarker(index,DetectionBasedTracker.MARKER_Block15);
        }else if(id == R.id.Block_20x20 ) {
            mNativeDetector.SetMarker(index,DetectionBasedTracker.MARKER_Block20);
        }else if(id == R.id.Block_25x25 ) {
            mNativeDetector.SetMarker(index,DetectionBasedTracker.MARKER_Block25);
        }else if(id == R.id.Block_30x30 ) {
            mNativeDetector.SetMarker(index,DetectionBasedTracker.MARKER_Block30);
        }else if(id == R.id.Block_50x50 ) {
            mNativeDetector.SetMarker(index,DetectionBasedTracker.MARKER_Block50);
        }
    }
    ArrayAdapter<String> adapter;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "called onCreate");
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the camera screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The adapter labels and markerList must stay in the same order. The marker dialog passes
        // the clicked position straight into markerList, so position 0 ("A4 Paper") means R.id.A4,
        // which setMarker turns into MARKER_A4.
        adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        adapter.addAll( new String[] { "A4 Paper", "A3 Paper", "Credit card",
                "Block 15", "Block 20" ,
                "Block 25", "Block 30" ,"Block 50"});
        markerList = new int[]{R.id.A4, R.id.A3, R.id.credit_card,
                R.id.Block_15x15, R.id.Block_20x20 ,
                R.id.Block_25x25, R.id.Block_30x30 ,R.id.Block_50x50};

        // Called after addAll so the list the dialog shows matches the eight labels.
        adapter.notifyDataSetChanged();
        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AlertDialogTheme );
        alert = new AlertDialog.Builder(this);

        setProgressBarIndeterminateVisibility(true);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The camera view and all buttons share this layout, and each button is placed by absolute
        // setX and setY values.
        RelativeLayout layout = new RelativeLayout(this.getApplicationContext());

        btnCapture = new Button(this);
        // Capture freezes the live view: onPause disables the camera so its last frame stays, the
        // tracker enters the decision state with both selections cleared, and renderObject
        // repaints that frame with overlays. The capture button then hides; the live item of the
        // main menu is what shows it again.
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mLiveState == true ) {
                    onPause();
                    mLiveState = false;
                    mNativeDetector.setState(DetectionBasedTracker.AR_AUTO_STATE_DECISION);
                    mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MARKER, -1);
                    mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MEASURE, -1);
                    setObjectName("");
                    refreshButton();
                    // AR_CONFIRM_MARKER after the switch shows the MSG1 notice.
                    if(mNativeDetector.getState() == DetectionBasedTracker.AR_CONFIRM_MARKER) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FdActivity.this);
                        builder.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setMessage(R.string.MSG1);
                        builder.show();
                    }
                    // Needed because the camera was just disabled, so no frame callback will
                    // repaint the overlays.
                    renderObject();
                    btnCapture.setVisibility(View.INVISIBLE);
                } else {
                    onResume();
                    mLiveState = true;
                }
                // Runs after both branches so the add and confirm buttons match the mode just
                // entered.
                refreshButton();
            }
        });

        btnConfirm = new ImageButton(this);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm clears both selections, which leaves the add button showing in place of
                // confirm.
                setComplete();
            }
        });

        btnMainMenu = new ImageButton(this);
        // When markers are measure-ready, any selection is cleared before the menu opens. Each
        // item then runs and the view is redrawn; returning false leaves the event to default
        // handling.
        btnMainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mNativeDetector.IsMeasureReady()) {
                    setComplete();
                }
                PopupMenu popup = new PopupMenu(getApplicationContext(), view);
                getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.save) {
                            // Saving needs frozen mode, since saveObject draws the captured frame
                            // and its overlays.
                            if(!mLiveState) {
                                saveObject();
                            }
                            else {
                                Toast.makeText(FdActivity.this,R.string.MSG_MUST_CAPTURE, Toast.LENGTH_LONG).show();
                            }
                        } else if (menuItem.getItemId() == R.id.about_ruler_camera) {
                            Intent intent = new Intent(FdActivity.this, RulerCameraInfoActivity.class);
                            startActivity(intent);
                        } else if (menuItem.getItemId() == R.id.live) {
                            if(!mLiveState){
                                // mLiveState is set before onResume so onResume takes its live
                                // branch, resetting the tracker again instead of pausing the
                                // camera.
                                mNativeDetector.Reset();
                                mLiveState = true;
                                onResume();
                                btnCapture.setVisibility(View.VISIBLE);
                            }
                        } else if (menuItem.getItemId() == R.id.exit) {
                            // Exit sends the task back, finishes the activity and ends the
                            // process, so no state of the tracker survives.
                            moveTaskToBack(true);
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                        renderObject();
                        return false;
                    }
                });
                popup.show();

            }
        });

        btnPrev = new ImageButton(this);
        // Prev walks one sequence, all markers then all measure objects, backwards. With nothing
        // selected it picks the last measure object, or the last marker when there are no measure
        // objects. Example with 2 markers and 3 measures: none, measure 2, 1, 0, marker 1, marker
        // 0. Marker 0 matches no branch, so the selection stays there.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLiveState == false && mNativeDetector.IsMeasureReady()) {
                    if (mNativeDetector.GetSelectedMeasrueObject() < 0 && mNativeDetector.GetSelectedMarkerObject() < 0) {
                        if (mNativeDetector.GetMeasrueObjectSize() == 0) {
                            mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MARKER, mNativeDetector.GetMarkerObjectSize() - 1);
                        } else {
                            mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MEASURE, mNativeDetector.GetMeasrueObjectSize() - 1);
                        }
                    } else if (mNativeDetector.GetSelectedMeasrueObject() > 0) {
                        mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MEASURE, mNativeDetector.GetSelectedMeasrueObject() - 1);
                    } else if (mNativeDetector.GetSelectedMeasrueObject() == 0) {
                        mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MEASURE, -1);
                        mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MARKER, mNativeDetector.GetMarkerObjectSize() - 1);
                    } else if (mNativeDetector.GetSelectedMarkerObject() > 0) {
                        mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MARKER, mNativeDetector.GetSelectedMarkerObject() - 1);
                    }
                    // Buttons, frame and label are refreshed in that order after each step so all
                    // three show the new selection.
                    refreshButton();
                    renderObject();
                    setObjectName(mNativeDetector.GetActiveObjectInfo());
                }
            }
        });

        btnNext = new ImageButton(this);
        // Next walks the same sequence forwards: nothing selected picks marker 0, a marker before
        // the last steps on, the last marker hands over to measure 0, and a selected measure steps
        // up by one. Example with 2 markers and 3 measures: none, marker 0, marker 1, measure 0,
        // 1, 2. With no markers, the marker check (-1 against -1) always succeeds, so it keeps
        // selecting measure 0.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLiveState == false && mNativeDetector.IsMeasureReady()) {
                    if (mNativeDetector.GetSelectedMeasrueObject() < 0 && mNativeDetector.GetSelectedMarkerObject() < 0) {
                        mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MARKER, 0);
                    } else if (mNativeDetector.GetSelectedMarkerObject() >= 0 && mNativeDetector.GetSelectedMarkerObject() < mNativeDetector.GetMarkerObjectSize() - 1) {
                        mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MARKER, mNativeDetector.GetSelectedMarkerObject() + 1);
                    } else if (mNativeDetector.GetSelectedMarkerObject() >= mNativeDetector.GetMarkerObjectSize() - 1) {
                        mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MARKER, -1);
                        mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MEASURE, 0);
                    } else {
                        mNativeDetector.selectTarget(DetectionBasedTracker.AR_OBJECT_MEASURE, mNativeDetector.GetSelectedMeasrueObject() + 1);
                    }
                    refreshButton();
                    renderObject();
                    setObjectName(mNativeDetector.GetActiveObjectInfo());
                }
            }
        });



        btnAddMeasureObject = new ImageButton(this);
        btnAddMeasureObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding a measure object requires frozen mode and markers that are measure-ready.
                // Each toast below names whichever precondition failed.
                if (mLiveState == false && mNativeDetector.IsMeasureReady()) {
                    PopupMenu popup = new PopupMenu(getApplicationContext(), view);
                    getMenuInflater().inflate(R.menu.menu_measure, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The mode is checked again because the popup can still be open after
                            // the mode has changed.
                            if (!mLiveState) {
                                if (menuItem.getItemId() == R.id.line) {
                                    mNativeDetector.addMeasureObject(DetectionBasedTracker.AR_LINE);
                                } else if (menuItem.getItemId() == R.id.rect) {
                                    mNativeDetector.addMeasureObject(DetectionBasedTracker.AR_RECT);
                                }
                                // Redrawn so the new line or rectangle appears, and the label
                                // names the new active object.
                                renderObject();
                                setObjectName(mNativeDetector.GetActiveObjectInfo());
                            }
                            return false;
                        }
                    });
                    popup.show();
                    renderObject();
                } else if(mLiveState){
                    Toast.makeText(FdActivity.this,R.string.MSG_MUST_CAPTURE, Toast.LENGTH_LONG).show();
                } else if(!mNativeDetector.IsMeasureReady()){
                    Toast.makeText(FdActivity.this,R.string.MSG_SET_MARKER, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The object-name button opens a context menu for whatever is currently selected, and only
        // in frozen mode.
        btnObjectName = new Button(this);
        btnObjectName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLiveState == false) {
                    // In AR_DETECT_MEASURE the menu deletes the selected measure object, and a
                    // negative index deletes nothing. In any other state the menu sets the type of
                    // the selected marker.
                    if(mNativeDetector.getState() == DetectionBasedTracker.AR_DETECT_MEASURE) {

                        PopupMenu popup = new PopupMenu(getApplicationContext(), view);
                        getMenuInflater().inflate(R.menu.menu_object_measure, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if(!mLiveState) {
                                    int index = mNativeDetector.GetSelectedMeasrueObject();
                                    if (index >= 0) {
                                        mNativeDetector.DeleteObject(DetectionBasedTracker.AR_OBJECT_MEASURE, index);
                                        renderObject();
                                        setObjectName(mNativeDetector.GetActiveObjectInfo());
                                    }
                                }
                                return false;
                            }
                        });
                        popup.show();
                    } else {
                        PopupMenu popup = new PopupMenu(getApplicationContext(), view);
                        getMenuInflater().inflate(R.menu.menu_marker, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if(!mLiveState) {
                                    int index = mNativeDetector.GetSelectedMarkerObject();
                                    // The marker currently selected is passed as the index, so the
                                    // chosen type applies to that marker.
                                    setMarker(index, menuItem.getItemId());
                                    renderObject();
                                    setObjectName(mNativeDetector.GetActiveObjectInfo());
                                }
                                return false;
                            }
                        });
                        popup.show();
                    }
                }
            }
        });

        Display dp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        android.graphics.Rect screenSize = new android.graphics.Rect();
        // getRectSize fills the rect with the display's width and height in pixels, which drive
        // every button size below.
        dp.getRectSize(screenSize);

        // Scale factors relative to a 1920x1080 reference layout.
        float xDpi = (float) screenSize.width()/ 1920;
        float yDpi = (float) screenSize.height()/ 1080;

        // Each size is a reference pixel value times the axis factor times 1.2. On a 2400x1080
        // screen xDpi is 1.25 and yDpi 1.0, so mButtonUpHeight is 120 and mButtonNameWidth is 525.
        int mButtonSMALL= (int)((80*xDpi)*1.2F);
        int mButtonUpHeight =(int)((100*yDpi)*1.2F);
        int mButtonUpWidth = (int)((150*xDpi)*1.2F);
        int mButtonNameWidth = (int)((350*xDpi)*1.2F);
        int mButtonCapSize = (int)((130*xDpi)*1.2F);
        int mButtonCapHeight = (int)((130*yDpi)*1.2F);
        int mButtonInterval = (int)((10*xDpi)*1.2F);

        int intPrepareX = (int)((50*xDpi)*1.2F);
        int intPrepareY = (int)(950*yDpi);
        // The bottom row runs prev, name, next, then add or confirm. Prev and next are squares of
        // mButtonUpHeight, so that height is also their width here. On 2400x1080:
        // 75+120+15+525+15+120+90 gives 960.
        int intAddMeasureX = intPrepareX+mButtonUpHeight+mButtonInterval+mButtonNameWidth+mButtonInterval+mButtonUpHeight+(int)((60*xDpi)*1.2F);

        GradientDrawable prevColor = new GradientDrawable();
        prevColor.setShape(GradientDrawable.RING);
        prevColor.setColor(Color.argb(240,73, 73, 73));
        prevColor.setStroke(3, Color.argb(75,255,255,255));
        prevColor.setSize(mButtonCapSize,mButtonCapHeight);

        GradientDrawable nextColor = new GradientDrawable();
        nextColor.setShape(GradientDrawable.RECTANGLE);
        nextColor.setColor(Color.argb(240,73, 73, 73));
        nextColor.setStroke(3, Color.argb(75,255,255,255));
        nextColor.setSize(mButtonCapSize,mButtonCapHeight);

        GradientDrawable objectNameColor = new GradientDrawable();
        objectNameColor.setShape(GradientDrawable.RECTANGLE);
        objectNameColor.setColor(Color.argb(240,73, 73, 73));
        objectNameColor.setStroke(3, Color.argb(75,255,255,255));
        objectNameColor.setSize(mButtonNameWidth,mButtonCapHeight);

        GradientDrawable addColor = new GradientDrawable();
        addColor.setShape(GradientDrawable.RING);
        addColor.setColor(Color.argb(240,73, 73, 73));
        addColor.setStroke(3, Color.argb(75,255,255,255));
        addColor.setSize(mButtonCapSize,mButtonCapHeight);

        btnPrev.setX(intPrepareX);
        btnPrev.setY(intPrepareY);
        btnPrev.setBackground(getResources().getDrawable(R.drawable.prev));
        WindowManager.LayoutParams prevLayoutParams = new WindowManager.LayoutParams();
        prevLayoutParams.width = mButtonUpHeight;
        prevLayoutParams.height = mButtonUpHeight;
        btnPrev.setLayoutParams(prevLayoutParams);

        btnObjectName.setText("");
        btnObjectName.setX(intPrepareX+mButtonUpHeight+mButtonInterval);
        btnObjectName.setY(intPrepareY);
        btnObjectName.setWidth(mButtonNameWidth);
        btnObjectName.setHeight(mButtonUpHeight);
        // The dark grey fill is replaced two lines later when setBackground installs the rectangle
        // drawable.
        btnObjectName.setBackgroundColor(Color.DKGRAY);
        btnObjectName.setTextColor(Color.WHITE);
        btnObjectName.setBackground(objectNameColor);

        WindowManager.LayoutParams nameLayoutParams = new WindowManager.LayoutParams();
        nameLayoutParams.width = mButtonNameWidth;
        nameLayoutParams.height = mButtonUpHeight;
        btnObjectName.setLayoutParams(nameLayoutParams);

        btnNext.setX(intPrepareX+mButtonUpHeight+mButtonInterval+mButtonNameWidth+mButtonInterval);
        btnNext.setY(intPrepareY);
        btnNext.setBackground(getResources().getDrawable(R.drawable.next));
        WindowManager.LayoutParams nextLayoutParams = new WindowManager.LayoutParams();
        nextLayoutParams.width = mButtonUpHeight;
        nextLayoutParams.height = mButtonUpHeight;
        btnNext.setLayoutParams(nextLayoutParams);

        btnAddMeasureObject.setBackground(getResources().getDrawable(R.drawable.measure));
        btnAddMeasureObject.setX(intAddMeasureX);
        btnAddMeasureObject.setY(intPrepareY);
        WindowManager.LayoutParams measureLayoutParams = new WindowManager.LayoutParams();
        measureLayoutParams.width = mButtonUpWidth;
        measureLayoutParams.height = mButtonUpHeight;
        btnAddMeasureObject.setLayoutParams(measureLayoutParams);

        btnConfirm.setX(intAddMeasureX);
        btnConfirm.setBackground(getResources().getDrawable(R.drawable.confirm));
        btnConfirm.setY(intPrepareY);
        WindowManager.LayoutParams confirmLayoutParams = new WindowManager.LayoutParams();
        confirmLayoutParams.width = mButtonUpWidth;
        confirmLayoutParams.height = mButtonUpHeight;
        btnConfirm.setLayoutParams(confirmLayoutParams);


        // The menu button sits 200 x-scaled pixels in from the right edge, 2150 on a 2400-wide
        // screen.
        int intMenuX = (screenSize.width()) - (int)(200*xDpi);
        btnMainMenu.setX(intMenuX);
        btnMainMenu.setBackground(getResources().getDrawable(R.drawable.menu));
        btnMainMenu.setY(intPrepareY);
        WindowManager.LayoutParams menuLayoutParams = new WindowManager.LayoutParams();
        menuLayoutParams.width = mButtonSMALL*3/2;
        menuLayoutParams.height = mButtonUpHeight;
        btnMainMenu.setLayoutParams(menuLayoutParams);


        btnCapture.setText("");
        btnCapture.setX(intMenuX-(int)(100*xDpi));
        // Vertically centred: on a 1080-high screen mButtonCapHeight is 156, so y is 540 minus 78,
        // giving 462.
        btnCapture.setY(screenSize.height()/2-mButtonCapHeight/2);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.argb(240,255,255,255));
        shape.setStroke(3, Color.argb(25,0,0,0));
        shape.setSize(mButtonCapSize,mButtonCapHeight);

        btnCapture.setBackground(shape);
        WindowManager.LayoutParams wrapLayoutParams = new WindowManager.LayoutParams();
        wrapLayoutParams.width = mButtonCapSize;
        wrapLayoutParams.height = mButtonCapHeight;
        btnCapture.setLayoutParams(wrapLayoutParams);

        // -1 is OpenCV's any-camera id. The view is added to the layout first, so every button is
        // drawn above it.
        mOpenCvCameraView = new JavaCameraView(this, -1);
        layout.addView(mOpenCvCameraView);
        layout.addView(btnConfirm);
        layout.addView(btnMainMenu);
        layout.addView(btnPrev);
        layout.addView(btnObjectName);
        layout.addView(btnNext);
        layout.addView(btnCapture);
        layout.addView(btnAddMeasureObject);

        setContentView(layout);
        mOpenCvCameraView.setVisibility(CameraBridgeViewBase.VISIBLE);
        // Registering this activity as listener routes every frame through onCameraFrame.
        mOpenCvCameraView.setCvCameraViewListener(this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // The first refresh runs in live mode, so add and confirm start hidden.
        refreshButton();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        timer.cancel();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    /**
     * When OpenCV is packaged, the loader callback runs synchronously here. It builds
     * mNativeDetector on the first call only, and re-enables the camera view before the
     * frozen-mode branch below disables it again. In the async path the callback arrives later
     * instead.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
        // In frozen mode the camera is stopped again and the captured frame is redrawn. lockCanvas
        // returns null until the surface exists, so drawing is retried every 30 ms on the UI
        // thread, starting at once, until the first success or a pause cancels the timer.
        if(mLiveState == false) {
            onPause();
            if(renderObject() == false ) {
                // Retry drawing the captured frame until the surface is ready.
                timer = new Timer();
                TimerTask redrawTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(renderObject() == true)
                                    timer.cancel();
                            }
                        });
                    }
                };

                // No delay before the first attempt, then one every 30 ms; each attempt is posted
                // to the UI thread.
                timer.schedule(redrawTask, 0,30);
            }
        } else {
            // In live mode each resume resets an existing tracker; the null check skips this while
            // the async loader has not built one yet.
            if(mNativeDetector != null )
                mNativeDetector.Reset();
        }
    }

    @Override
    protected List<? extends CameraBridgeViewBase> getCameraViewList() {
        // The base class receives only the single view built in onCreate.
        return Collections.singletonList(mOpenCvCameraView);
    }

    public void onDestroy() {
        super.onDestroy();

        // Stops the camera when the activity is torn down, in addition to the base class teardown.
        mOpenCvCameraView.disableView();
    }

    /**
     * Allocated when the camera starts; onCameraFrame then points both fields at each frame's own
     * matrices.
     */
    public void onCameraViewStarted(int width, int height) {
        mGray = new Mat();
        mRgba = new Mat();
    }

    public void onCameraViewStopped() {
        mGray.release();
        mRgba.release();
    }
    volatile boolean mIsProcessing = false;
    /**
     * Runs for every camera frame, and the matrix returned is what the view shows. In live mode
     * detectMarker works on the grey and colour images; when it finds nothing, candidates are
     * drawn instead. In frozen mode only the overlays are rendered onto the frame.
     */
    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {

        mRgba = inputFrame.rgba();
        mGray = inputFrame.gray();


        // The size is computed once. A frame too short to round above zero, such as 2 rows times
        // 0.2, keeps it at 0, so the check runs again on the next frame.
        if (mAbsoluteFaceSize == 0) {
            int height = mGray.rows();
            if (Math.round(height * mRelativeFaceSize) > 0) {
                mAbsoluteFaceSize = Math.round(height * mRelativeFaceSize);
            }
            mNativeDetector.setMinFaceSize(mAbsoluteFaceSize);
        }

        drawDetectResult = false;
        if(mLiveState == true) {
            if(mNativeDetector.detectMarker(mGray, mRgba)) {
                drawDetectResult = true;
            }
            else {
                mNativeDetector.drawCandidate(mRgba);
            }
        } else {
            mNativeDetector.onRender(mRgba);
        }

        return mRgba;
    }

    /**
     * Only forwards the canvas, so the tracker draws its detection result with its own styling.
     */
    public void renderDetectResult( Canvas mCanvas) {
        mNativeDetector.renderDetectResult(mCanvas);
    }

    /**
     * Setting the absolute size to 0 makes the next frame recompute it from the new fraction.
     */
    private void setMinFaceSize(float faceSize) {
        mRelativeFaceSize = faceSize;
        mAbsoluteFaceSize = 0;
    }

    /**
     * Switching type starts or stops the native tracker; asking for the current type changes
     * nothing.
     */
    private void setDetectorType(int type) {
        if (mDetectorType != type) {
            mDetectorType = type;

            if (type == NATIVE_DETECTOR) {
                Log.i(TAG, "Detection Based Tracker enabled");
                mNativeDetector.start();
            } else {
                Log.i(TAG, "Cascade detector enabled");
                mNativeDetector.stop();
            }
        }
    }
    /**
     * Copies of the confirm press that the worker thread reads, so it does not depend on the event
     * after the handler returns.
     */
    float mMotionX;
    float mMotionY;
    int mMotionAction;
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While a worker is busy every touch is dropped, and the base handler is not called for it
        // either.
        if(mIsProcessing == true )
            return  false;


        Display dp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        android.graphics.Rect screenSize = new android.graphics.Rect();
        dp.getRectSize(screenSize);

        if(mNativeDetector!=null) {
            // The tracker is given the current frame size with every touch, alongside the scaled
            // coordinates.
            mNativeDetector.mFrameWidth =  mOpenCvCameraView.mFrameWidth;
            mNativeDetector.mFrameHeight =   mOpenCvCameraView.mFrameHeight;
        }
        // Map screen coordinates to camera frame coordinates.
        float xScale = (float)mOpenCvCameraView.mFrameWidth/(float)screenSize.width();
        // Example: a 1280x720 frame on a 2400x1080 screen gives 0.533 and 0.667, so a touch at
        // (1200, 540) becomes (640, 360).
        float yScale = (float)mOpenCvCameraView.mFrameHeight/(float)screenSize.height();

        // In AR_CONFIRM_MARKER a press is processed on a worker thread behind a non-cancelable
        // progress dialog. In frozen mode it is followed by the marker-type dialog, whose choice is
        // applied to marker 0.
        if(mNativeDetector.getState() == DetectionBasedTracker.AR_CONFIRM_MARKER  && event.getAction()==MotionEvent.ACTION_DOWN) {

            dialog = new ProgressDialog(this);
            dialog.setMessage("processing...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            // The press is copied into fields and later touches are dropped before the thread
            // starts, so the worker reads this event's values and alone uses the tracker.
            mMotionX = event.getX()*xScale;
            mMotionY = event.getY()*yScale;
            mMotionAction = event.getAction();
            mIsProcessing = true;
            new Thread() {
                public void run() {
                    // touchAction runs off the UI thread, so the busy indicator stays responsive
                    // while confirmation runs.
                    mNativeDetector.touchAction(mMotionX, mMotionY, mMotionAction);
                    dialog.dismiss();
                    setProgressBarIndeterminateVisibility(false);
                    if(mLiveState == false) {
                        renderObject();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alert.setTitle(R.string.markerSelect);
                                alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The chosen position picks a menu id from markerList, and
                                        // setMarker turns it into a marker type for marker 0.
                                        setMarker(0,markerList[id]);
                                        setObjectName( mNativeDetector.GetActiveObjectInfo());
                                        renderObject();
                                    }
                                });
                                alert.show();

                            }
                        });
                      }
                    // The flag clears once the dialog is posted, not once the user picks an entry,
                    // so touches resume while the dialog is open.
                    mIsProcessing = false;
                }
            }.start();

        } else {
            // All other touches, in any state, go to the tracker at once on the UI thread.
            mNativeDetector.touchAction(event.getX()*xScale, event.getY()*yScale, event.getAction());
        }

       boolean result = super.onTouchEvent(event);
        // A touch can change the selection in frozen mode, so the frame and the button set are
        // redrawn after it, once no worker uses the tracker.
        if(mLiveState == false && !mIsProcessing) {
            renderObject();
            refreshButton();
        }

        return result;
    }

}
