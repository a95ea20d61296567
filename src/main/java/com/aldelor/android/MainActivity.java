/*
 * Hosts a web page loaded from the app's bundled assets in a full-screen WebView, and lays a
 * native video surface and a control bar over it. The page reaches native code through a JsBridge
 * object exposed as AndroidPlayer. Native code answers by evaluating JavaScript, such as
 * VLCEvents.on, App.getHistoryJSON or Player.nextChannel. A playback request goes through play,
 * which stops any running player and schedules a delayed task with the URL; loadUrl builds the VLC
 * library and player on first use, binds the video output to the TextureView and starts the media.
 * dispatchKeyEvent routes remote-control keys by the shared currentScreen, navArea, fullscreen,
 * controlsVisible and channelListVisible state: it handles them natively or forwards them to the
 * page as browser key codes. Most view changes are handed to small runnable classes, identified by
 * integer codes and run on the main thread, and the VPN permission result in onActivityResult
 * resumes a pending VPN connection.
 */
package com.aldelor.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Listens for TextureView surface events so that a URL queued in pendingUrl can start once the
 * surface exists, and implements the VLC output callback only to log surface creation and
 * destruction. Most state lives in public fields, and every helper object created below takes this
 * activity as a constructor argument.
 */
public class MainActivity extends Activity implements TextureView.SurfaceTextureListener, IVLCVout.Callback {

    // Player
    public LibVLC libVlc;
    /**
     * Created together with libVlc on the first loadUrl call and reused for every later URL; it is
     * null until then, which is why every player method checks it first.
     */
    public MediaPlayer vlcPlayer;
    /**
     * Only used where useExoPlayer is true and this field is non-null; play resets useExoPlayer to
     * false, so after play every call goes to vlcPlayer.
     */
    public ExoPlayer exoPlayer;
    public boolean useExoPlayer = false;
    /**
     * Passed to each Media as both its network and live caching value, in milliseconds. It applies
     * to that media on top of the 2000 ms options given when the library is created.
     */
    public int cachingMs = 2000; // default 2 secondi
    public FrameLayout vlcContainer, rootLayout;
    public WebView webView;
    public TextureView textureView;
    public FrameLayout controlsOverlay;
    /**
     * messageView fills the video container and, being added to it last, draws above both the
     * video and previewOverlay when shown.
     */
    public TextView titleView, positionView, durationView, descriptionView, toastView, messageView;
    public ImageView posterView;
    public SeekBar seekBar;
    public View previewOverlay;
    public LinearLayout rewindButton, playButton, forwardButton, audioButton, videoButton, subtitleButton, aspectButton, stopButton, historyButton;
    public Button upButton, downButton;
    
    /**
     * Bound to the main looper, so delayed starts and hide timers run on the UI thread. play
     * clears every pending callback and message on it before scheduling a new start.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * hideControls removes this runnable from handler and then sets it to null, while
     * controlsHideRunnable is only removed.
     */
    public ActivityRunnable hideRunnable;
    public tasks.ControlsHideRunnable controlsHideRunnable;

    // Posizione del video in pixel fisici
    public int physicalX, physicalY, physicalWidth, physicalHeight;

    /**
     * isTvDevice halves most sizes through the sf factor in onCreate and decides whether the
     * WebView gets a D-pad key listener.
     */
    public boolean fullscreen = false, isTvDevice = false;
    /**
     * onCreate replaces this list with the nine bottom-row buttons in display order. focusedIndex
     * counts only within the visible subset returned by getVisibleButtons, not within this list.
     */
    public ArrayList<View> focusableButtons = new ArrayList<>();
    public int focusedIndex = 0;
    
    /**
     * While this is true, dispatchKeyEvent swallows every key after Back, so nothing reaches the
     * player or the page.
     */
    public boolean channelListVisible = false;
    public FrameLayout historyPanel;
    public LinearLayout historyList;
    public int channelIndex = 0;
    /**
     * Each entry must have at least three elements, because selectChannel reads indexes 0, 1 and 2
     * without checking.
     */
    public final ArrayList<String[]> channels = new ArrayList<>(); // [name, url, category]
    public boolean playing = false;
    /**
     * Read once by onSurfaceTextureAvailable, which clears it before scheduling the start, so one
     * queued URL is played only once.
     */
    public String pendingUrl = null;
    
    public long lastClickTime = 0L;
    /**
     * Time of the first key-down of Center or Enter in the live channel list. A hold longer than
     * 3000 ms from this moment counts as a long press, and longPressSent makes sure it is reported
     * only once per hold.
     */
    public long pressTime = 0L;
    public boolean longPressSent = false;

    /**
     * Volatile, like currentScreen, so a value written on another thread is seen by
     * dispatchKeyEvent on the main thread.
     */
    public volatile String navArea = "";
    public boolean isFromSelection = false; 
    
    public boolean controlsVisible = false;
    /**
     * When true, left, up and down keys switch channels or open history instead of seeking, and
     * both saveCurrentPosition and updateProgress return without doing anything.
     */
    public boolean isLiveContent = true;
    public boolean playStarted = false;
    /**
     * While true, updateProgress leaves seekBar alone, so a thumb being dragged is not pulled back
     * by the playback clock.
     */
    public boolean seeking = false;
    public long realDuration = 0;
    /**
     * Index into both aspectLabels and aspectRatios. loadUrl resets it to 0 along with the 16:9
     * ratio it applies, so the first cycleAspectRatio call moves to 4:3.
     */
    public int aspectIndex = 0;
    /**
     * Parallel to aspectRatios; where the ratio is null, cycleAspectRatio picks its behaviour by
     * comparing this label text, so renaming "Adatta" or "Riempi" changes what those modes do.
     */
    public final String[] aspectLabels = {"16:9", "4:3", "21:9", "Adatta", "Riempi"};
    public final String[] aspectRatios = {"16:9", "4:3", "21:9", null, null};

    /**
     * When this is one of the four start screens, every key except Back goes through normal system
     * dispatch instead of the native player handling.
     */
    public volatile String currentScreen = "modeScreen";

    // VPN in attesa del permesso di sistema
    public VpnController vpnController;
    /**
     * Wraps vpnController and is registered with VpnStatus in initVpnController; onDestroy
     * unregisters it.
     */
    public VpnStateListener vpnListener;
    /**
     * Holds the VPN config while the system permission screen is open. onActivityResult reads
     * these three fields, falls back to the "vpn_pending" preferences if they are empty, and
     * clears both stores.
     */
    public String pendingVpnConfig;
    public String pendingVpnUser;
    public String pendingVpnPass;

    // Stato della riproduzione in corso
    public long resumePosition = 0L;
    /**
     * resetPlayerState clears resumePosition and playStarted but leaves these flags as they are.
     */
    public boolean loading = false, bufferOverlayVisible = false, keepControls = false, previewMode = false;
    public View headerView, infoPanel, progressPanel, channelPanel, previewHeader, previewFooter, hintView;

    /**
     * Builds the whole view tree in code, with the WebView at the bottom, then the hidden video
     * container, then the hidden control overlay, and ends by loading the bundled page. The lint
     * suppression covers the JavaScript enabled on the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.util.Log.d("AldeLor", "onCreate");
        // Must run before setContentView below; Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        // 1. WEBVIEW 
        webView = new WebView(this);
        // A near-black page background avoids a white flash before index.html paints.
        webView.setBackgroundColor(Color.parseColor("#0a0a0a"));
        rootLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 2. CONTAINER VIDEO
        vlcContainer = new FrameLayout(this);
        vlcContainer.setBackgroundColor(Color.BLACK);
        // Starts GONE, so only the web page is visible until code elsewhere shows the container
        // for playback.
        vlcContainer.setVisibility(View.GONE);
        vlcContainer.setClickable(true);
        
        textureView = new TextureView(this);
        // The listener is set before the view is attached, so onSurfaceTextureAvailable fires as
        // soon as the TextureView is laid out.
        textureView.setSurfaceTextureListener(this);
        textureView.setClickable(true);
        vlcContainer.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Added after the TextureView inside the same FrameLayout, so this opaque black view
        // covers the video until something hides it.
        previewOverlay = new View(this);
        previewOverlay.setBackgroundColor(Color.BLACK);
        previewOverlay.setVisibility(View.VISIBLE);
        vlcContainer.addView(previewOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        messageView = new TextView(this);
        messageView.setBackgroundColor(Color.argb(230, 0, 0, 0));
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(24);
        messageView.setGravity(Gravity.CENTER);
        messageView.setVisibility(View.GONE);
        vlcContainer.addView(messageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 3. CONTROLLI
        controlsOverlay = new FrameLayout(this);
        controlsOverlay.setVisibility(View.GONE);
        controlsOverlay.setBackgroundColor(Color.TRANSPARENT);
        // Elevation 100, and 101 on its children, draws the overlay above sibling views of lower
        // elevation regardless of add order.
        controlsOverlay.setElevation(100); 
        controlsOverlay.setClickable(true);

        float density = getResources().getDisplayMetrics().density;
        isTvDevice = false;
        try {
            // Any one of three signs marks a TV: the leanback system feature, a vendor TV feature
            // string, or a non-zero TV setup setting. If any lookup throws, the device is treated
            // as a phone.
            isTvDevice = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")
                    || Settings.Secure.getInt(getContentResolver(), "tv_user_setup_complete", 0) != 0;
        } catch (Exception ignored) {}
        // On TV every scaled size is halved; for example, 8 dp at density 2.0 gives 16 px on a
        // phone and 8 px on a TV.
        float sf = isTvDevice ? 0.5f : 1.0f;

        // The numbers in these names are not the dp values used: pad4 is 8 dp, pad6 10 dp, pad8 15
        // dp, pad10 20 dp, pad20 40 dp, pad25 50 dp and pad30 70 dp, each times density and sf.
        int pad4 = (int)(8*density*sf); int pad6 = (int)(10*density*sf); int pad8 = (int)(15*density*sf);
        int pad10 = (int)(20*density*sf); int pad20 = (int)(40*density*sf); int pad25 = (int)(50*density*sf);
        int pad30 = (int)(70*density*sf);

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(pad8, pad6, pad8, pad10);
        controls.setElevation(101);
        // The vertical gradient fades from transparent at the top to near-black at the bottom, so
        // the text above the buttons stays readable over bright video.
        controls.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.TRANSPARENT, Color.argb(230, 0, 0, 0)}));

        LinearLayout infoRow = new LinearLayout(this);
        infoRow.setOrientation(LinearLayout.HORIZONTAL);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        infoRow.setPadding(0, 0, 0, pad8);

        posterView = new ImageView(this);
        posterView.setBackgroundColor(Color.parseColor("#2A2A2A"));
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(pad25, pad30);
        posterParams.setMargins(0, 0, pad8, 0);
        posterView.setLayoutParams(posterParams);
        infoRow.addView(posterView);

        LinearLayout infoTexts = new LinearLayout(this);
        infoTexts.setOrientation(LinearLayout.VERTICAL);
        infoTexts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        titleView = new TextView(this);
        titleView.setText("");
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(17);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        infoTexts.addView(titleView);

        descriptionView = new TextView(this);
        descriptionView.setText("");
        descriptionView.setTextColor(Color.parseColor("#AAAAAA"));
        descriptionView.setTextSize(13);
        descriptionView.setMaxLines(1);
        descriptionView.setPadding(0, pad4, 0, 0);
        infoTexts.addView(descriptionView);

        infoRow.addView(infoTexts);
        controls.addView(infoRow);

        LinearLayout progressRow = new LinearLayout(this);
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progressRow.setPadding(0, 0, 0, pad8);

        positionView = new TextView(this);
        positionView.setText("00:00:00");
        positionView.setTextColor(Color.WHITE);
        positionView.setTextSize(13);
        positionView.setTypeface(Typeface.MONOSPACE);
        // This minimum width is multiplied by density only, not by sf, so the time labels keep
        // phone width on TV.
        positionView.setMinWidth((int)(65 * density));
        progressRow.addView(positionView);

        seekBar = new SeekBar(this);
        // With a maximum of 1000, progress is in tenths of a percent; updateProgress sets it to
        // position times 1000 over length.
        seekBar.setMax(1000);
        seekBar.setProgress(0);
        seekBar.getProgressDrawable().setColorFilter(Color.parseColor("#E53935"), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(Color.parseColor("#E53935"), PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        seekParams.setMargins(pad6, 0, pad6, 0);
        seekBar.setLayoutParams(seekParams);
        // Gets the activity and code 0, and is the only listener for user changes to the bar.
        seekBar.setOnSeekBarChangeListener(new SeekListener(this, 0));
        progressRow.addView(seekBar);

        durationView = new TextView(this);
        durationView.setText("00:00:00");
        durationView.setTextColor(Color.WHITE);
        durationView.setTextSize(13);
        durationView.setTypeface(Typeface.MONOSPACE);
        durationView.setMinWidth((int)(65 * density));
        durationView.setGravity(Gravity.END);
        progressRow.addView(durationView);

        controls.addView(progressRow);

        // --- BUTTONS ROW ---
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setBackgroundColor(Color.argb(240, 30, 30, 30));
        buttons.setPadding(pad6, pad4, pad6, pad4);

        // setBackground with this rounded drawable replaces the plain colour set on the row just
        // above.
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(Color.argb(240, 30, 30, 30));
        pill.setCornerRadius(pad8);
        buttons.setBackground(pill);

        // Button sizes vary by device: TV uses icon 14 and label 7, a phone uses 18 and 8, and
        // margins are 2 dp times sf.
        int btnMargin = (int)(2 * density * sf);
        int btnIconSize = isTvDevice ? 14 : 18;
        int btnLabelSize = isTvDevice ? 7 : 8;
        int btnColor = Color.argb(200, 60, 60, 60);

        ArrayList<View> btns = new ArrayList<>();

        // Each button gets a ButtonClickListener with the activity and its own integer code: 0, 3,
        // 4, 5, 6, 7, 8, 9 and 10 here, 11 and 1 for the side arrows, and 2 for a tap on the
        // video.
        historyButton = createButton("◀📋", "Storico", btnIconSize, btnLabelSize, btnColor, density * sf);
        historyButton.setOnClickListener(new ButtonClickListener(this, 0));
        LinearLayout.LayoutParams histParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        histParams.setMargins(btnMargin, 0, btnMargin, 0);
        buttons.addView(historyButton, histParams);
        // The order in which buttons are added to btns is the D-pad order. With all nine visible,
        // index 2 is the play/pause button that Center focuses first.
        btns.add(historyButton);

        rewindButton = createButton("⏪", "-10s", btnIconSize, btnLabelSize, btnColor, density * sf);
        rewindButton.setOnClickListener(new ButtonClickListener(this, 3));
        LinearLayout.LayoutParams rwParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rwParams.setMargins(btnMargin, 0, btnMargin, 0);
        buttons.addView(rewindButton, rwParams);
        btns.add(rewindButton);

        playButton = createButton("⏸", "Pausa", btnIconSize, btnLabelSize, btnColor, density * sf);
        // The "play" tag sits on the container itself. setPlayPauseState does not read it; it
        // matches the "icon" and "label" tags of the children.
        playButton.setTag("play");
        playButton.setOnClickListener(new ButtonClickListener(this, 4));
        LinearLayout.LayoutParams plParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plParams.setMargins(btnMargin, 0, btnMargin, 0);
        buttons.addView(playButton, plParams);
        btns.add(playButton);

        stopButton = createButton("⏹", "Stop", btnIconSize, btnLabelSize, btnColor, density * sf);
        stopButton.setOnClickListener(new ButtonClickListener(this, 5));
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stopParams.setMargins(btnMargin, 0, btnMargin, 0);
        buttons.addView(stopButton, stopParams);
        btns.add(stopButton);

        forwardButton = createButton("⏩", "+10s", btnIconSize, btnLabelSize, btnColor, density * sf);
        forwardButton.setOnClickListener(new ButtonClickListener(this, 6));
        LinearLayout.LayoutParams ffParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ffParams.setMargins(btnMargin, 0, btnMargin, 0);
        buttons.addView(forwardButton, ffParams);
        btns.add(forwardButton);

        // The divider is not added to btns, so D-pad focus steps straight from forward to
        // subtitles.
        View divider = new View(this);
        divider.setBackgroundColor(Color.argb(40, 255,255,255));
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams((int)(1*density), pad20);
        divParams.setMargins(pad4, 0, pad4, 0);
        buttons.addView(divider, divParams);

        // Unlike the other buttons, the subtitle button uses a fixed icon size of 14 and a blue
        // background.
        subtitleButton = createButton("CC", "Sottotitoli", 14, btnLabelSize, Color.parseColor("#2196F3"), density * sf);
        subtitleButton.setOnClickListener(new ButtonClickListener(this, 7));
        LinearLayout.LayoutParams stBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stBtnParams.setMargins(btnMargin, 0, btnMargin, 0);
        buttons.addView(subtitleButton, stBtnParams);
        btns.add(subtitleButton);

        audioButton = createButton("🔊", "Audio", btnIconSize, btnLabelSize, btnColor, density * sf);
        audioButton.setOnClickListener(new ButtonClickListener(this, 8));
        LinearLayout.LayoutParams audBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        audBtnParams.setMargins(btnMargin, 0, btnMargin, 0);
        buttons.addView(audioButton, audBtnParams);
        btns.add(audioButton);

        videoButton = createButton("🎬", "Video", btnIconSize, btnLabelSize, btnColor, density * sf);
        videoButton.setOnClickListener(new ButtonClickListener(this, 9));
        LinearLayout.LayoutParams vidBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vidBtnParams.setMargins(btnMargin, 0, btnMargin, 0);
        buttons.addView(videoButton, vidBtnParams);
        btns.add(videoButton);

        aspectButton = createButton("⛶", "Aspect", btnIconSize, btnLabelSize, btnColor, density * sf);
        aspectButton.setOnClickListener(new ButtonClickListener(this, 10));
        LinearLayout.LayoutParams asBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        asBtnParams.setMargins(btnMargin, 0, btnMargin, 0);
        buttons.addView(aspectButton, asBtnParams);
        btns.add(aspectButton);

        controls.addView(buttons);
        // The focus list is replaced by the nine buttons only after every one of them is built.
        focusableButtons = btns;

        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        controlsParams.gravity = Gravity.BOTTOM;
        controlsParams.bottomMargin = pad6; 
        controlsOverlay.addView(controls, controlsParams);

        // Pulsanti su/giù
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.VERTICAL);
        nav.setGravity(Gravity.CENTER);
        nav.setBackgroundColor(Color.argb(180, 0, 0, 0));
        nav.setPadding(pad4, pad8, pad4, pad8);
        nav.setElevation(101);

        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The up and down arrows form a column at the right edge, centred vertically, outside the
        // bottom control bar.
        navParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        navParams.rightMargin = pad6;

        upButton = new Button(this);
        upButton.setText("▲");
        upButton.setTextSize(isTvDevice ? 16 : 24);
        upButton.setTextColor(Color.WHITE);
        upButton.setBackgroundColor(Color.parseColor("#1976D2"));
        // Up uses code 11 and down uses code 1. Unlike the bottom buttons, these two are not in
        // focusableButtons, so the D-pad cannot focus them.
        upButton.setOnClickListener(new ButtonClickListener(this, 11));
        LinearLayout.LayoutParams upBtnParams = new LinearLayout.LayoutParams(pad25, pad25);
        upBtnParams.setMargins(0, 0, 0, pad4);
        nav.addView(upButton, upBtnParams);

        downButton = new Button(this);
        downButton.setText("▼");
        downButton.setTextSize(isTvDevice ? 16 : 24);
        downButton.setTextColor(Color.WHITE);
        downButton.setBackgroundColor(Color.parseColor("#1976D2"));
        downButton.setOnClickListener(new ButtonClickListener(this, 1));
        LinearLayout.LayoutParams dnBtnParams = new LinearLayout.LayoutParams(pad25, pad25);
        dnBtnParams.setMargins(0, pad4, 0, 0);
        nav.addView(downButton, dnBtnParams);

        controlsOverlay.addView(nav, navParams);

        // Toast
        toastView = new TextView(this);
        // As a child of controlsOverlay, this text is drawn only while the overlay is visible. Its
        // padding is in raw pixels and is not scaled.
        toastView.setTextColor(Color.WHITE);
        toastView.setTextSize(18);
        toastView.setPadding(30, 20, 30, 20);
        toastView.setBackgroundColor(Color.argb(200, 0, 0, 0));
        toastView.setElevation(101);
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toastParams.gravity = Gravity.TOP;
        controlsOverlay.addView(toastView, toastParams);

        // A tap on the video surface goes through the same listener class with code 2.
        textureView.setOnClickListener(new ButtonClickListener(this, 2));
        
        // Add order sets the stacking: the video container goes over the WebView and the control
        // overlay over both, all full size.
        rootLayout.addView(vlcContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(controlsOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are needed by the bundled page, and media in the page may
        // start without a user gesture.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setTextZoom(100);
        // A scale of 0 leaves the WebView's default zoom in place, which with text zoom fixed at
        // 100 and zoom controls off keeps the page at its designed size.
        webView.setInitialScale(0);
        // The page calls native methods through window.AndroidPlayer, which is backed by this
        // JsBridge instance.
        webView.addJavascriptInterface(new JsBridge(this), "AndroidPlayer");

        if (isTvDevice) {
            // Phones get no D-pad listener on the WebView, so there only dispatchKeyEvent sees the
            // keys.
            webView.setOnKeyListener(new DpadKeyListener(this));
        }

        // A default WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new ConsoleLogClient(this));

        // Immersive sticky mode hides the status and navigation bars. The same flags are set again
        // in onResume and whenever the window regains focus, because the system can clear them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // The page is the bundled www/index.html from the app's assets folder.
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    // JAVASCRIPT Controls eventi
    public final void notifyState(final String event) {
        // The event text is placed unescaped between single quotes, so callers must pass plain
        // tokens without quotes. The typeof guard makes the call do nothing until the page has
        // defined VLCEvents, and like any WebView call it must run on the main thread.
        if (webView != null) {
            webView.evaluateJavascript("if(typeof VLCEvents!=='undefined')VLCEvents.on('" + event + "');", null);
        }
    }

    // VLC Player impostazioni
    public final void loadUrl(String url) {
        // On the first call this creates the VLC library and player. Every call stops playback,
        // rebinds video output to the TextureView, builds a media for the URL with caching and
        // hardware decoding, resets the aspect ratio and starts. Any exception is logged and the
        // method returns without retrying.
        android.util.Log.d("AldeLor", "doPlay: " + url);
        
        if (libVlc == null) {
            try {
                ArrayList<String> options = new ArrayList<>();
                options.add("--aout=opensles");
                // The VLC options are debug-level logging, audio through OpenSL ES, and default
                // network and live caching of 2000 ms.
                options.add("-vvv"); // debug verbose
                options.add("--network-caching=2000");
                options.add("--live-caching=2000");
                libVlc = new LibVLC(this, options);
                vlcPlayer = new MediaPlayer(libVlc);
                vlcPlayer.setEventListener(new VlcEventListener(this));
                android.util.Log.d("AldeLor", "VLC init OK");
            } catch (Exception e) {
                android.util.Log.e("AldeLor", "VLC init error: " + e.getMessage());
            }
        }
        
        // If creation above threw, the player is still null and the request is dropped after a log
        // line.
        if (vlcPlayer == null) {
            android.util.Log.e("AldeLor", "mediaPlayer null!");
            return;
        }
        try {
            // Prima stop per resettare stato
            vlcPlayer.stop();
            
            // Attach views DOPO stop
            IVLCVout vlcOut = vlcPlayer.getVLCVout();
            // Any earlier binding is detached before the video view is set again, so each URL
            // renders into the current TextureView.
            if (vlcOut.areViewsAttached()) vlcOut.detachViews();
            vlcOut.setVideoView(textureView);
            // The window size is read from the TextureView at this moment; before the view is laid
            // out both values are 0.
            vlcOut.setWindowSize(textureView.getWidth(), textureView.getHeight());
            vlcOut.addCallback(this);
            vlcOut.attachViews();
            android.util.Log.d("AldeLor", "Views attached: " + vlcOut.areViewsAttached() + " size: " + textureView.getWidth() + "x" + textureView.getHeight());
            
            // Crea media con opzioni
            Media media = new Media(libVlc, Uri.parse(url));
            // Hardware decoding is enabled and forced, the second true.
            media.setHWDecoderEnabled(true, true); // HW Decoder
            // These per-media options override the library-wide caching, so changing cachingMs
            // affects the next loadUrl only.
            media.addOption(":network-caching=" + cachingMs);
            media.addOption(":live-caching=" + cachingMs);
            
            // Setta media
            vlcPlayer.setMedia(media);
            // The player keeps its own reference to the media after setMedia, so the local
            // reference is released right away.
            media.release();
            // 16:9 with scale 0 is the same state as aspectIndex 0, which keeps the next
            // cycleAspectRatio step consistent: 0 to 1 is 16:9 to 4:3.
            vlcPlayer.setAspectRatio("16:9");
            vlcPlayer.setScale(0);
            aspectIndex = 0;
            // Play
            android.util.Log.d("AldeLor", ">>> mediaPlayer.play()");
            vlcPlayer.play();
        } catch (Exception e) {
            android.util.Log.e("AldeLor", "doPlay error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts a new stream on the VLC path: it cancels pending work, stops both players, runs UI
     * step 13 and, after 200 ms, posts a MainUiTask with the URL and code 4. A null or empty URL
     * is logged and ignored, with no state changed.
     */
    public final void play(String url) {
        android.util.Log.d("AldeLor", "play: " + url);
        if (url == null || url.isEmpty()) {
            android.util.Log.e("AldeLor", "URL empty!");
            return;
        }
        playStarted = true;
        useExoPlayer = false;
        
        // This clears every pending callback on the shared handler, not only earlier delayed
        // starts, so the latest play call wins. Control hide timers posted there are dropped as
        // well.
        handler.removeCallbacksAndMessages(null);
        // An exception from stopping ExoPlayer is ignored so that the VLC stop and the new start
        // still happen.
        if (exoPlayer != null) { try { exoPlayer.stop(); } catch (Exception ignored) {} }
        if (vlcPlayer != null) vlcPlayer.stop();
        
        // The UI step is queued on the main thread before the delayed start is posted, so it runs
        // first when play is called from the main thread.
        runOnUiThread(new ActivityRunnable(this, 13));
        
        // Avvio ritardato di 200 ms
        handler.postDelayed(new MainUiTask(this, url, 4), 200);
    }

    // TextureView Callbacks
    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Starts a URL that was queued before the surface existed. pendingUrl is cleared before
        // posting, so a later surface event cannot replay it. The start is delayed 200 ms and uses
        // MainUiTask code 0, not the code 4 used by play.
        android.util.Log.d("AldeLor", "TextureView available: " + width + "x" + height);
        if (pendingUrl != null) {
            android.util.Log.d("AldeLor", "Playing pending: " + pendingUrl);
            final String url = pendingUrl;
            pendingUrl = null;
            handler.postDelayed(new MainUiTask(this, url, 0), 200);
        }
    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture itself, so this class never
     * calls release on it.
     */
    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        android.util.Log.d("AldeLor", "TextureView destroyed");
        return true;
    }

    /**
     * Size changes are only logged; the VLC window size set in loadUrl is not updated here.
     */
    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        android.util.Log.d("AldeLor", "TextureView size: " + width + "x" + height);
    }

    /**
     * Called for every new frame, so it is left empty.
     */
    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

    // IVLCVout Callbacks
    @Override
    public final void onSurfacesCreated(IVLCVout vlcVout) {
        // VLC output surface events are only logged; playback state is not changed here.
        android.util.Log.d("AldeLor", "VLC surfaces created");
    }

    @Override
    public final void onSurfacesDestroyed(IVLCVout vlcVout) {
        android.util.Log.d("AldeLor", "VLC surfaces destroyed");
    }

    // Funzioni Player
    public final void enterFullscreen() {
        // The fullscreen flag is set at once on the calling thread, so dispatchKeyEvent sees it
        // before the layout change in UI step 14 runs.
        android.util.Log.d("AldeLor", "goFull, isLiveContent=" + isLiveContent);
        fullscreen = true;
        runOnUiThread(new ActivityRunnable(this, 14));
    }

    /**
     * Writes to views directly, so it must be called on the main thread.
     */
    public final void resetPlayerState() {
        resumePosition = 0L;
        playStarted = false;
        positionView.setText("00:00:00");
        durationView.setText("00:00:00");
        seekBar.setProgress(0);
    }

    /**
     * Stops only the player selected by useExoPlayer, falling back to VLC, then clears playing and
     * queues UI step 8 on the main thread.
     */
    public final void stopPlayback() {
        android.util.Log.d("AldeLor", "stop");
        if (useExoPlayer && exoPlayer != null) exoPlayer.stop();
        else if (vlcPlayer != null) vlcPlayer.stop();
        playing = false;
        runOnUiThread(new ActivityRunnable(this, 8));
    }

    /**
     * Toggles by asking the active player whether it is playing. When useExoPlayer is true but
     * ExoPlayer is null, the VLC player is toggled instead.
     */
    public final void goPlayPause() {
        if (useExoPlayer && exoPlayer != null) {
            if (exoPlayer.isPlaying()) exoPlayer.pause();
            else exoPlayer.play();
        } else if (vlcPlayer != null) {
            if (vlcPlayer.isPlaying()) vlcPlayer.pause();
            else vlcPlayer.play();
        }
    }

    /**
     * Unlike goPlayPause, there is no fallback here: with useExoPlayer true and no ExoPlayer, the
     * result is false even if VLC is playing.
     */
    public final boolean isPlaying() {
        if (useExoPlayer) {
            return exoPlayer != null && exoPlayer.isPlaying();
        }
        return vlcPlayer != null && vlcPlayer.isPlaying();
    }

    // funzioni Tracks
    public final void showAudioTrackDialog() {
        // Shows the player's audio tracks in a single-choice dialog. The preselected row is the
        // track whose id equals the current audio track, otherwise row 0; for example, ids [-1, 1,
        // 2] with current 2 preselect row 2. Unnamed tracks appear as "Track n", counted from 1.
        // The one-element sel array lets the choice listener record the row that the OK listener
        // later reads.
        if (vlcPlayer == null) return;
        try {
            MediaPlayer.TrackDescription[] tracks = vlcPlayer.getAudioTracks();
            if (tracks == null || tracks.length == 0) {
                showToast("Nessuna traccia audio disponibile");
                return;
            }
            int current = vlcPlayer.getAudioTrack();
            String[] names = new String[tracks.length];
            int selected = 0;
            for (int i = 0; i < tracks.length; i++) {
                names[i] = tracks[i].name != null ? tracks[i].name : "Track " + (i+1);
                if (tracks[i].id == current) selected = i;
            }
            final int[] sel = {selected};
            new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Choose Audio Track")
                .setSingleChoiceItems(names, selected, new TrackChoiceListener(sel, 1))
                .setPositiveButton("OK", new TrackSelectListener(this, tracks, sel, names, 1))
                .setNegativeButton("CLOSE", null)
                .show();
        } catch (Exception e) {
            android.util.Log.e("AldeLor", "showAudioTrackDialog error: " + e.getMessage());
        }
    }

    /**
     * Same flow as the audio dialog, over video tracks, with code 0 for both listeners. When no
     * tracks are reported it shows a toast and no dialog.
     */
    public final void showVideoTrackDialog() {
        if (vlcPlayer == null) return;
        try {
            MediaPlayer.TrackDescription[] tracks = vlcPlayer.getVideoTracks();
            if (tracks == null || tracks.length == 0) {
                showToast("Nessuna traccia video disponibile");
                return;
            }
            int current = vlcPlayer.getVideoTrack();
            String[] names = new String[tracks.length];
            int selected = 0;
            for (int i = 0; i < tracks.length; i++) {
                names[i] = tracks[i].name != null ? tracks[i].name : "Track " + (i+1);
                if (tracks[i].id == current) selected = i;
            }
            final int[] sel = {selected};
            new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Choose Video Track")
                .setSingleChoiceItems(names, selected, new TrackChoiceListener(sel, 0))
                .setPositiveButton("OK", new TrackSelectListener(this, tracks, sel, names, 0))
                .setNegativeButton("CLOSE", null)
                .show();
        } catch (Exception e) {
            android.util.Log.e("AldeLor", "showVideoTrackDialog error: " + e.getMessage());
        }
    }

    /**
     * Row 0 is always "Disable", so tracks[i] is shown at row i+1, and a current id of -1 forces
     * row 0. For example, track ids [3, 5] with current 5 give rows Disable, 3, 5 and preselect
     * row 2. With no tracks the dialog still opens with the Disable row only, and OK goes to the
     * TrackSelectListener constructor that takes sel first.
     */
    public final void showSubtitleTrackDialog() {
        if (vlcPlayer == null) return;
        try {
            MediaPlayer.TrackDescription[] tracks = vlcPlayer.getSpuTracks();
            int current = vlcPlayer.getSpuTrack();
            String[] names;
            int selected = 0;
            
            if (tracks == null || tracks.length == 0) {
                names = new String[]{"Disable"};
                selected = 0;
            } else {
                names = new String[tracks.length + 1];
                names[0] = "Disable";
                for (int i = 0; i < tracks.length; i++) {
                    names[i+1] = tracks[i].name != null ? tracks[i].name : "Track " + (i+1);
                    if (tracks[i].id == current) selected = i + 1;
                }
                if (current == -1) selected = 0;
            }
            
            final int[] sel = {selected};
            new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Choose Subtitle")
                .setSingleChoiceItems(names, selected, new TrackChoiceListener(sel, 2))
                .setPositiveButton("OK", new TrackSelectListener(this, sel, tracks, names))
                .setNegativeButton("CLOSE", null)
                .show();
        } catch (Exception e) {
            android.util.Log.e("AldeLor", "showSubtitleTrackDialog error: " + e.getMessage());
        }
    }

    /**
     * Moves to the next mode and wraps from the last back to 16:9: with five labels, index 4 goes
     * to 0.
     */
    public final void cycleAspectRatio() {
        if (vlcPlayer == null) return;
        aspectIndex = (aspectIndex + 1) % aspectLabels.length;
        String ratio = aspectRatios[aspectIndex];
        String label = aspectLabels[aspectIndex];
        try {
            if (ratio != null) {
                // Forzato ratio video, scala 0 per riempire lo schermo
                vlcPlayer.setAspectRatio(ratio);
                // A non-null ratio forces that shape, and scale 0 lets VLC size the picture to its
                // window.
                vlcPlayer.setScale(0);
            } else if (label.equals("Adatta")) {
                // adattamento automatico al contenitore
                vlcPlayer.setAspectRatio(null);
                // A null ratio lets VLC use the source's own aspect.
                vlcPlayer.setScale(0);
            } else if (label.equals("Riempi")) {
                // riempi contenitore mantenendo ratio originale
                vlcPlayer.setAspectRatio(null);
                // Fill mode scales against a 1920x1080 reference and takes the larger axis factor.
                // For example, 2560x1440 gives 1.333 on both axes and that scale is applied, while
                // 1280x720 gives 0.667, which is not above 1, so scale 0 is used. Before the view
                // has a size, the previous scale is kept.
                int cw = textureView.getWidth(), ch = textureView.getHeight();
                if (cw > 0 && ch > 0) {
                    // calcola la scala rispetto a 1920x1080 in base al contenitore
                    float scaleX = (float) cw / 1920f;
                    float scaleY = (float) ch / 1080f;
                    float scale = Math.max(scaleX, scaleY);
                    if (scale > 1) vlcPlayer.setScale(scale);
                    else vlcPlayer.setScale(0);
                }
            }
            showToast("Formato: " + label);
            android.util.Log.d("AldeLor", "Aspect ratio: " + label);
        } catch (Exception e) {
            android.util.Log.e("AldeLor", "cycleAspectRatio error: " + e.getMessage());
        }
    }

    /**
     * Safe to call from any thread, because the MainUiTask with code 2 runs on the main thread.
     */
    public final void showToast(String msg) {
        runOnUiThread(new MainUiTask(this, msg, 2));
    }

    /**
     * Same main-thread hand-off as showToast, with MainUiTask code 1 carrying the state text.
     */
    public final void showVpnState(final String state) {
        runOnUiThread(new MainUiTask(this, state, 1));
    }

    /**
     * Walks the button's direct children and sets the text of the ones tagged "icon" and "label"
     * by createButton; other children are skipped and a null button does nothing.
     */
    public static void setPlayPauseState(LinearLayout btn, String icon, String label) {
        if (btn == null) return;
        try {
            for (int i = 0; i < btn.getChildCount(); i++) {
                View v = btn.getChildAt(i);
                if (v instanceof TextView) {
                    if ("icon".equals(v.getTag())) ((TextView) v).setText(icon);
                    else if ("label".equals(v.getTag())) ((TextView) v).setText(label);
                }
            }
        } catch (Exception e) { android.util.Log.e("AldeLor", "updatePcbButton error: " + e.getMessage()); }
    }

    /**
     * Both pending hide timers are removed before the hide step is queued, so a timer cannot fire
     * after an explicit hide. Only hideRunnable is set to null; controlsHideRunnable stays set for
     * reuse.
     */
    public final void hideControls() {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        if (controlsHideRunnable != null) {
            handler.removeCallbacks(controlsHideRunnable);
        }
        runOnUiThread(new ActivityRunnable(this, 16));
    }

    /**
     * Queues UI step 12 on the main thread and returns at once. controlsVisible is not changed
     * here, so callers that read it right after still see the old value.
     */
    public final void showControls() {
        runOnUiThread(new ActivityRunnable(this, 12));
    }

    /**
     * Queues UI step 15, which works from the current focusedIndex, so callers change the index
     * first.
     */
    public final void highlightSelectedControl() {
        runOnUiThread(new ActivityRunnable(this, 15));
    }

    /**
     * focusedIndex indexes this filtered list, so hiding a button moves the index of every button
     * after it.
     */
    public final ArrayList<View> getVisibleButtons() {
        ArrayList<View> vis = new ArrayList<>();
        for (View v : focusableButtons) {
            if (v.getVisibility() == View.VISIBLE) vis.add(v);
        }
        return vis;
    }

    /**
     * Checks run in a fixed order: the long-press block for the live channel list, then any
     * non-down event to the system, then Back, the start screens, the open channel list,
     * fullscreen playback, and finally forwarding to the page. Moving a block changes which
     * handler wins a key.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        
        // Lunga pressione LIVE_CHANNELS con DPAD_CENTER o ENTER
        if("channelListScreen".equals(currentScreen) && "live_channels".equals(navArea)) {
            // Handles key-up here too, before the generic key-up pass-through below. The first
            // press records the time; repeats after more than 3000 ms post step 0 once; release
            // posts step 1 only if no long press was sent. For example, a 3.5 s hold gives step 0
            // and a swallowed release, and a quick tap gives step 1 on release.
            if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    pressTime = System.currentTimeMillis();
                    longPressSent = false;
                    return true;
                }
                if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0) {
                    if(!longPressSent && (System.currentTimeMillis() - pressTime) > 3000) {
                        longPressSent = true;
                        webView.post(new ActivityRunnable(this, 0));
                    }
                    return true;
                }
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    if(longPressSent) return true;
                    webView.post(new ActivityRunnable(this, 1));
                    return true;
                }
            }
        }
        
        // Every key-up outside the block above goes to normal dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        
        // Back is always consumed, so this activity never finishes through the Back key. The open
        // list closes first, then fullscreen exits, otherwise the page gets step 5 to go back in
        // its own menu.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // logica back
            
            // 1. Chiudi lista ch
            if(channelListVisible) {
                if(historyPanel != null) historyPanel.setVisibility(View.GONE);
                channelListVisible = false;
                return true;
            }

            // 1.5 Esci dal fullscreen player
            if(fullscreen) {
                // Live content keeps playing: the flags are cleared, controls are hidden and steps
                // 17 and 2 run, 17 being the step setPreviewRect uses. VOD content is stopped,
                // with steps 3 and 4. The position is saved before either branch while the player
                // still reports it.
                saveCurrentPosition();
                if(isLiveContent) {
                    fullscreen = false;
                    controlsVisible = false;
                    android.util.Log.d("AldeLor", ">>> exitFull() called <<<");
                    fullscreen = false;
                    saveCurrentPosition();
                    hideControls();
                    runOnUiThread(new ActivityRunnable(this, 17));
                    webView.post(new ActivityRunnable(this, 2));
                } else {
                    stopPlayback();
                    fullscreen = false;
                    playing = false;
                    controlsVisible = false;
                    runOnUiThread(new ActivityRunnable(this, 3));
                    webView.post(new ActivityRunnable(this, 4));
                }
                return true;
            }
            
            // 2. Indietro nel menu dell'app
            webView.post(new ActivityRunnable(this, 5));
            return true;
        }
        
        // Schermate iniziali: gestione di sistema
        String scr = currentScreen;
        // Start screens get normal system key handling, Back aside.
        if ("modeScreen".equals(scr) || "codeScreen".equals(scr) || "loginScreen".equals(scr) || "m3uScreen".equals(scr)) {
            return super.dispatchKeyEvent(event);
        }

        // 1.2 lista ch è aperta
        if(channelListVisible) {
            // Up and down stay within 0 and channels.size() - 1. The highlight applies
            // channelIndex to the rows of historyList, so those rows must follow the same order as
            // channels.
            if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if(channelIndex < channels.size() - 1) channelIndex++;
                updateChannelHighlight();
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if(channelIndex > 0) channelIndex--;
                updateChannelHighlight();
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_BACK) {
                if(historyPanel != null) historyPanel.setVisibility(View.GONE);
                channelListVisible = false;
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                selectChannel(channelIndex);
                return true;
            }
            // Every other key is swallowed while the list is open.
            return true; // Consuma gli altri tasti quando la lista è aperta
        }
        
        // 1. In riproduzione
        if (fullscreen && (vlcPlayer != null || exoPlayer != null)) {
            // Center with controls visible clicks the focused visible button. Otherwise it shows
            // the controls and focuses min(2, visible count - 1), which with all nine visible is
            // index 2, play/pause.
            if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER) {
                if (controlsVisible) {
                    ArrayList<View> vis = getVisibleButtons();
                    if(vis.size()>0 && focusedIndex<vis.size()) vis.get(focusedIndex).performClick();
                } else { 
                    if (controlsVisible)hideControls(); else showControls();
                    focusedIndex=Math.min(2, getVisibleButtons().size()-1); 
                    highlightSelectedControl(); 
                }
                return true;
            }
            
            // Navigazione tra i pulsanti dei controlli
            if (controlsVisible) {
                // With controls shown, left and right move focus within the visible buttons and
                // stop at the ends. Left at index 0 on live content hides the controls and asks
                // the page for its history JSON, which HistoryCallback receives.
                ArrayList<View> vis=getVisibleButtons();
                if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT) {
                    if(focusedIndex>0){ focusedIndex--; highlightSelectedControl(); showControls(); }
                    else if(isLiveContent) { hideControls(); webView.evaluateJavascript("App.getHistoryJSON()", new HistoryCallback(this)); }
                    return true;
                }
                if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if(focusedIndex<vis.size()-1) focusedIndex++;
                    highlightSelectedControl();
                    showControls();
                    return true;
                }
            }
            
            // Controlli in riproduzione
            if(!controlsVisible) {
                // With controls hidden, left on live content opens the history and on VOD seeks
                // back 10 s. Right seeks forward 10 s on VOD only and does nothing on live, though
                // the key is still consumed.
                if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT) {
                    if(isLiveContent) {
                        hideControls(); 
                        webView.evaluateJavascript("App.getHistoryJSON()", new HistoryCallback(this)); 
                    }
                    else { 
                        seekBy(-10000); 
                        showControls(); 
                    }
                    return true;
                }
                if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Solo VOD
                    if(!isLiveContent) { seekBy(10000); showControls(); }
                    return true;
                }
            }
            
            // CH UP/DOWN
            if(keyCode==KeyEvent.KEYCODE_DPAD_UP) {
                // On live content up and down hide the controls, reset focus and ask the page's
                // Player for the next or previous channel. On VOD, up shows the controls focused
                // on the first button and down hides them.
                if(isLiveContent) {
                    hideControls();
                    focusedIndex=0;
                    webView.evaluateJavascript("if(typeof Player!=='undefined')Player.nextChannel();", null);
                } else if (!controlsVisible) {
                    // VOD: mostra controlli
                    if (controlsVisible)hideControls(); else showControls();
                    focusedIndex=0;
                    highlightSelectedControl();
                }
                return true;
            }
            if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN) {
                if(isLiveContent) {
                    hideControls();
                    focusedIndex=0; 
                    webView.evaluateJavascript("if(typeof Player!=='undefined')Player.previousChannel();", null);
                } else {
                    if (controlsVisible)hideControls();
                }
                return true;
            }
            
            // Media keys
            if(keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { goPlayPause(); showControls(); return true; }
            // The position is saved before stopping, because once stopped the player no longer
            // reports it. Keys not handled above are swallowed while in fullscreen.
            if(keyCode==KeyEvent.KEYCODE_MEDIA_STOP) { saveCurrentPosition(); stopPlayback(); fullscreen=false; hideControls(); runOnUiThread(new ActivityRunnable(this, 6)); webView.post(new ActivityRunnable(this, 7)); }
            return true;
        }
        
        // 2. Altre schermate: inoltra il tasto alla WebView come keyCode JavaScript
        int jsKey;
        // Enter and Center map to DOM key code 13, the arrows to 37 to 40, and channel up and down
        // to 33 and 34; the media keys get the numbers listed here. Any other key maps to 0 and is
        // left to the system.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                jsKey = 13;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                jsKey = 179;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                jsKey = 413;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                jsKey = 412;
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                jsKey = 417;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                jsKey = 415;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                jsKey = 19;
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                jsKey = 33;
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                jsKey = 34;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                jsKey = 38;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                jsKey = 40;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                jsKey = 37;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                jsKey = 39;
                break;
            default:
                jsKey = 0;
                break;
        }
        // The key is handed to the WebView's thread through a BufferStatusRunnable with code 0,
        // and the native event is consumed.
        if(jsKey>0) { webView.post(new BufferStatusRunnable(this, jsKey, 0)); return true; }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Converts milliseconds to h:mm:ss when there is at least one hour, otherwise to m:ss: 3725000
     * gives "1:02:05" and 65000 gives "1:05". Leftover milliseconds are dropped.
     */
    public static String formatTime(long ms) {
        long x=ms/1000L,h=x/3600L,m=(x%3600L)/60L,s=x%60L;
        return h>0?String.format("%d:%02d:%02d",h,m,s):String.format("%d:%02d",m,s);
    }

    /**
     * The target is kept between 0 and the length: at 5000 ms a -10000 step goes to 0, and near
     * the end a +10000 step stops at the length. When the reported length is 0 or less, every seek
     * goes to 0.
     */
    public final void seekBy(long ms) {
        if (useExoPlayer && exoPlayer != null) {
            long p = exoPlayer.getCurrentPosition(), d = exoPlayer.getDuration();
            exoPlayer.seekTo(Math.max(0, Math.min(d, p + ms)));
        } else if (vlcPlayer != null) {
            long p = vlcPlayer.getTime(), d = vlcPlayer.getLength();
            vlcPlayer.setTime(Math.max(0, Math.min(d, p + ms)));
        }
    }

    /**
     * Each row gets a new rounded drawable on every call: the row at channelIndex gets a lighter
     * fill and an outline, and every other row the dark fill, so the previous highlight is cleared
     * without being tracked.
     */
    public final void updateChannelHighlight() {
        if(historyList == null) return;
        float d = getResources().getDisplayMetrics().density;
        float sf = isTvDevice ? 0.5f : 1.0f;
        
        for(int i = 0; i < historyList.getChildCount(); i++) {
            View row = historyList.getChildAt(i);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius((int)(8*d*sf));
            if(i == channelIndex) {
                bg.setColor(Color.parseColor("#2A2A2A"));
                bg.setStroke((int)(2*d*sf), Color.parseColor("#FF6B00"));
            } else {
                bg.setColor(Color.parseColor("#1A1A1A"));
            }
            row.setBackground(bg);
        }
    }
    
    /**
     * Closes the list before the range check, so an index past the end still closes it and then
     * does nothing more.
     */
    public final void selectChannel(int idx) {
        if(historyPanel != null) historyPanel.setVisibility(View.GONE);
        channelListVisible = false;
        
        if(idx >= channels.size()) return;
        
        // Entry layout is [name, url, category].
        String url = channels.get(idx)[1];
        String name = channels.get(idx)[0];
        String cat = channels.get(idx)[2];
        
        // The live flag is set before play so that key handling and position saving treat the new
        // stream as live from the start.
        isLiveContent = true;
        fullscreen = true;
        enterFullscreen();
        play(url);
        
        // The channel name is shown through MainUiTask code 3 on the main thread.
        if(toastView != null) runOnUiThread(new MainUiTask(this, name, 3));
        runOnUiThread(new MainUiTask(this, name, 3));
        
        // JSONObject.quote wraps each value in double quotes and escapes special characters, and
        // these quoted strings go to the VpnConfigDownloader with code 1 on the WebView's thread.
        String safeUrl = JSONObject.quote(url);
        String safeName = JSONObject.quote(name);
        String safeCat = JSONObject.quote(cat);
        webView.post(new VpnConfigDownloader(this, safeUrl, safeName, safeCat, 1));
    }

    /**
     * Salva posizione corrente per VOD
     */
    public final void saveCurrentPosition() {
        // Live streams are never saved.
        if(isLiveContent) return;
        try {
            long pos = 0, dur = 0;
            if(useExoPlayer && exoPlayer != null) {
                pos = exoPlayer.getCurrentPosition();
                dur = exoPlayer.getDuration();
            } else if(vlcPlayer != null) {
                pos = vlcPlayer.getTime();
                dur = vlcPlayer.getLength();
            }
            // Saves only between 10 s in and 95 % watched. For example, 600000 ms of 3600000 is
            // 16.7 % and is saved, while 3500000 ms is 97.2 % and is not, and a length of 0 never
            // saves.
            if(pos > 10000 && dur > 0 && ((float)pos / dur * 100f) < 95) {
                android.util.Log.d("AldeLor", "Saving position: " + pos + "ms");
                runOnUiThread(new PlaybackPositionRunnable(this, pos, 0));
            }
        } catch(Exception e) {
            android.util.Log.e("AldeLor", "saveCurrentPosition error: " + e.getMessage());
        }
    }

    /**
     * Converts a page rectangle from CSS pixels to physical pixels by display density, truncating;
     * for example, 101 at density 1.5 gives 151. It stores the result, clears fullscreen and
     * queues step 17 on the main thread. It is static and takes the activity as a parameter, so
     * any holder of the activity can call it.
     */
    public static void setPreviewRect(MainActivity activity, final int x, final int y, final int w, final int h){
        float d=activity.getResources().getDisplayMetrics().density;
        int px=(int)(x*d),py=(int)(y*d),pw=(int)(w*d),ph=(int)(h*d);
        android.util.Log.d("AldeLor","setPosition: CSS="+x+","+y+" "+w+"x"+h+" -> Physical="+px+","+py+" "+pw+"x"+ph);
        activity.physicalX=px;
        activity.physicalY=py;
        activity.physicalWidth=pw;
        activity.physicalHeight=ph;
        activity.fullscreen=false;
        activity.runOnUiThread(new ActivityRunnable(activity, 17));
    }

    /**
     * VOD only. The position label is always set, but the duration label and bar move only when
     * the length is known. The bar value is position times 1000 over length in long arithmetic;
     * for example, 900000 of 3600000 gives 250.
     */
    public final void updateProgress() {
        if(isLiveContent) return;
        
        long currentPos = 0, currentLen = 0;
        if (useExoPlayer && exoPlayer != null) {
            currentPos = exoPlayer.getCurrentPosition();
            currentLen = exoPlayer.getDuration();
        } else if (vlcPlayer != null) {
            currentPos = vlcPlayer.getTime();
            currentLen = vlcPlayer.getLength();
        }
        
        if (positionView != null) positionView.setText(formatTime(currentPos));
        if (durationView != null && currentLen > 0) durationView.setText(formatTime(currentLen));
        if (seekBar != null && currentLen > 0 && !seeking) {
            seekBar.setProgress((int)(currentPos * 1000 / currentLen));
        }
    }

    /**
     * Each resume sets the immersive flags again, resumes WebView timers and, only on the first
     * resume, creates the VPN controller.
     */
    @Override
    public final void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (webView != null) webView.onResume();
        if (vpnController == null) {
            initVpnController();
        }
    }

    /**
     * The position is saved before the WebView pauses, while the player can still report it.
     */
    @Override
    public final void onPause() {
        super.onPause();
        saveCurrentPosition();
        if (webView != null) webView.onPause();
    }

    /**
     * The flags are set again whenever focus returns, for example after a track dialog closes.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Request code 1001 is the VPN permission request.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Risultato della richiesta del permesso VPN
        if (requestCode == 1001) {
            // If the in-memory config is empty, it is restored from the "vpn_pending" preferences
            // before they are cleared.
            if (pendingVpnConfig == null) {
                SharedPreferences prefs = getSharedPreferences("vpn_pending", MODE_PRIVATE);
                pendingVpnConfig = prefs.getString("config", null);
                pendingVpnUser = prefs.getString("user", null);
                pendingVpnPass = prefs.getString("pass", null);
            }
            // The stored config and credentials are wiped whatever the result, so they are read at
            // most once.
            getSharedPreferences("vpn_pending", MODE_PRIVATE).edit().clear().apply();
            if (resultCode == RESULT_OK) {
                android.util.Log.d("AldeLor", "VPN permission GRANTED");
                // A second prepare call that still returns an intent means the permission is not
                // held despite RESULT_OK, so the connection is abandoned and the page is told it
                // is disconnected.
                if (VpnService.prepare(this) != null) {
                    android.util.Log.e("AldeLor", "VPN permission NOT actually granted (Fire TV issue)");
                    showVpnState("disconnected");
                    showToast("Permesso VPN non concesso dal sistema");
                    pendingVpnConfig = null;
                    pendingVpnUser = null;
                    pendingVpnPass = null;
                    return;
                }
                if (vpnController == null) {
                    initVpnController();
                }
                // The config and credentials go into the runnable, which connects 500 ms later
                // with VpnConfigDownloader code 0. Clearing the fields below does not affect it.
                String config = pendingVpnConfig;
                if (config != null && vpnController != null) {
                    String user = pendingVpnUser;
                    String pass = pendingVpnPass;
                    handler.postDelayed(new VpnConfigDownloader(this, config, user, pass, 0), 500L);
                }
            } else {
                android.util.Log.d("AldeLor", "VPN permission DENIED resultCode=" + resultCode);
                showVpnState("disconnected");
                showToast("Permesso VPN negato");
            }
            // Every path after the permission check ends with the pending fields cleared.
            pendingVpnConfig = null;
            pendingVpnUser = null;
            pendingVpnPass = null;
        }
    }

    /**
     * Releases in dependency order: the position is saved first while the players exist, then
     * ExoPlayer, then the VLC player and its views, then the library the player was built on, then
     * the WebView and the VPN status listener.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        saveCurrentPosition();
        
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        
        if (vlcPlayer != null) {
            vlcPlayer.stop();
            vlcPlayer.detachViews();
            vlcPlayer.release();
        }
        if (libVlc != null) libVlc.release();
        if (webView != null) webView.destroy();
        // Unregistering stops VpnStatus from calling into a listener that holds this destroyed
        // activity's controller.
        if (vpnListener != null) VpnStatus.removeStateListener(vpnListener);
    }

    /**
     * Builds a vertical pill with an icon line tagged "icon" and a label line tagged "label", the
     * tags setPlayPauseState looks for. The sf parameter is already density times the device
     * factor, so 8 * sf is 8 dp scaled.
     */
    public final LinearLayout createButton(String icon, String label, int iconSize, int labelSize, int bgColor, float sf) {
        LinearLayout btn = new LinearLayout(this);
        btn.setOrientation(LinearLayout.VERTICAL);
        btn.setGravity(Gravity.CENTER);
        int p = (int)(8 * sf);
        int v = (int)(5 * sf);
        btn.setPadding(p, v, p, v);
        btn.setMinimumWidth((int)(40 * sf));
        btn.setClickable(true);
        btn.setFocusable(true);
        
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius((int)(10 * sf));
        btn.setBackground(bg);
        
        TextView iconView = new TextView(this);
        iconView.setText(icon);
        iconView.setTextSize(iconSize);
        iconView.setTextColor(Color.WHITE);
        iconView.setGravity(Gravity.CENTER);
        iconView.setTag("icon");
        btn.addView(iconView);
        
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextSize(labelSize);
        labelView.setTextColor(Color.argb(170, 255, 255, 255));
        labelView.setGravity(Gravity.CENTER);
        labelView.setTag("label");
        btn.addView(labelView);
        
        return btn;
    }

    // VPN Controller
    public final void initVpnController() {
        // Builds the controller with this activity as context and a VlcEventListener as callback,
        // wraps it in a state listener and registers that listener with VpnStatus.
        VpnController controller = new VpnController();
        controller.connectStartTime = 0L;
        vpnListener = new VpnStateListener(controller);
        controller.context = this;
        vpnController = controller;
        // vpnController is assigned before registration, so a registration failure is logged but
        // onResume does not try again.
        controller.callback = new VlcEventListener(this);
        try {
            VpnStatus.addStateListener(vpnListener);
        } catch (Exception e) {
            android.util.Log.e("TivuVpnService", "Error adding state listener: " + e.getMessage());
        }
    }
}
