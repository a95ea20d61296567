/*
 * Runs one of many UI operations on the main activity, chosen by an integer action code fixed at
 * construction, so one Runnable type can be posted to a Handler, passed to runOnUiThread or posted
 * to a view. Some codes run JavaScript in the activity's WebView to drive the page's Nav, App and
 * Player objects. Others change the visibility, size and stacking order of the video container and
 * overlays, build the history panel or set the VLC window size. Several codes chain further
 * instances: 9 queues 22, 12 schedules 18 after five seconds, 14 schedules 20 and 17 schedules 21
 * after 100 ms. Codes that touch views expect the UI thread, and any code not listed builds a new
 * ExoPlayer.
 */
package com.aldelor.android;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;

import tasks.ControlsHideRunnable;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Both fields are final, so an instance always does the same thing; hideRunnable relies on this,
 * since removeCallbacks unschedules it by that exact instance.
 */
public final class ActivityRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActivityRunnable(MainActivity mainActivity, int actionType) {
        this.action = actionType;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Each case returns at once, and every evaluateJavascript call passes a null callback, so
        // script results are dropped and script errors never reach Java.
        switch (this.action) {
            case 0: // toggle favorite for the selected live channel
                // The script toggles the favourite at Nav._channelIdx (0 if unset), re-renders,
                // then re-reads the group and clamps the index in case the list shrank; e.g. index
                // 4 with 4 channels left becomes max(0, 3) = 3, and an empty list gives 0.
                this.activity.webView.evaluateJavascript(
                        "(function(){if(Nav.currentCategory==='live'){var channels=Channels.getChannels('live',Nav.currentGroup);var idx=Nav._channelIdx||0;if(channels&&channels[idx]){var isFav=Favorites.toggle('live',channels[idx]);App.showToast(isFav?'\u2605 Aggiunto ai preferiti':'\u2606 Rimosso dai preferiti');App.renderGroups();App.renderChannels();var newChannels=Channels.getChannels('live',Nav.currentGroup);if(Nav._channelIdx>=newChannels.length)Nav._channelIdx=Math.max(0,newChannels.length-1);}}})()",
                        null);
                return;
            case 1: // forward the enter key to the web UI
                this.activity.webView.evaluateJavascript("Nav.handleKey(13);", null);
                return;
            case 2: // leave fullscreen back to the preview
                // Restores the preview selection from Nav.previewChannelIndex and removes both the
                // 'active' and 'visible' classes from the fullscreen controls before the preview
                // is rendered again.
                this.activity.webView.evaluateJavascript(
                        "(function(){Player.isFullscreen=false;Nav._previewIdx=Nav.previewChannelIndex;document.getElementById('fullscreenControls').classList.remove('active','visible');App.renderPreview();})()",
                        null);
                return;
            case 3: // hide player views
                // Each view is null-checked, so a view that is not assigned yet is skipped; action
                // 10 performs the same three steps.
                if (this.activity.vlcContainer != null) {
                    this.activity.vlcContainer.setVisibility(View.GONE);
                }
                if (this.activity.controlsOverlay != null) {
                    this.activity.controlsOverlay.setVisibility(View.GONE);
                }
                if (this.activity.previewOverlay != null) {
                    this.activity.previewOverlay.setVisibility(View.GONE);
                }
                return;
            case 4: // back to detail or channel list screen
                // Actions 4, 7 and 11 differ only for live content: 4 returns to the channel list,
                // while 7 and 11 show and re-render the preview screen. Action 11 also clears
                // isPaused and currentChannel, and it ignores a missing fullscreenControls element
                // through try/catch.
                this.activity.webView.evaluateJavascript(
                        "(function(){Player.isFullscreen=false;Player.isPlaying=false;var cat=Nav.currentCategory;if(cat==='movies')App.showScreen('movieDetailScreen');else if(cat==='series')App.showScreen('seriesDetailScreen');else{App.showScreen('channelListScreen');}})()",
                        null);
                return;
            case 5: // back navigation in the web UI
                // The typeof guard makes this a no-op while the page has not defined App.
                this.activity.webView.evaluateJavascript("if(typeof App!=='undefined')App.handleBack();", null);
                return;
            case 6: // hide video container and controls
                this.activity.vlcContainer.setVisibility(View.GONE);
                if (this.activity.controlsOverlay != null) {
                    this.activity.controlsOverlay.setVisibility(View.GONE);
                }
                return;
            case 7: // back to detail or preview screen
                this.activity.webView.evaluateJavascript(
                        "(function(){Player.isFullscreen=false;Player.isPlaying=false;var cat=Nav.currentCategory;if(cat==='movies')App.showScreen('movieDetailScreen');else if(cat==='series')App.showScreen('seriesDetailScreen');else{App.showScreen('previewScreen');App.renderPreview();}})()",
                        null);
                return;
            case 8: // show preview overlay
                if (this.activity.previewOverlay != null) {
                    this.activity.previewOverlay.setVisibility(View.VISIBLE);
                }
                return;
            case 9: // stopAndHideAll
                Log.d("AldeLor", "stopAndHideAll called");
                // Pending auto-hide and progress callbacks are removed first so neither fires
                // after playback stops; hideRunnable is also cleared, but controlsHideRunnable is
                // only unscheduled.
                if (this.activity.hideRunnable != null) {
                    this.activity.handler.removeCallbacks(this.activity.hideRunnable);
                }
                this.activity.hideRunnable = null;
                if (this.activity.controlsHideRunnable != null) {
                    this.activity.handler.removeCallbacks(this.activity.controlsHideRunnable);
                }
                // Only one engine is stopped: ExoPlayer when useExoPlayer is set and the instance
                // exists, otherwise VLC if present. A failing stop is logged and swallowed, so the
                // flags below are still reset.
                try {
                    if (this.activity.useExoPlayer && this.activity.exoPlayer != null) {
                        this.activity.exoPlayer.stop();
                    } else if (this.activity.vlcPlayer != null) {
                        this.activity.vlcPlayer.stop();
                    }
                } catch (Exception e) {
                    Log.e("AldeLor", "stopAndHideAll stop error: " + e.getMessage());
                }
                this.activity.playing = false;
                this.activity.fullscreen = false;
                this.activity.controlsVisible = false;
                this.activity.keepControls = false;
                // The view changes are queued as action 22, which hides the controls and video
                // container but shows the preview overlay.
                this.activity.runOnUiThread(new ActivityRunnable(this.activity, 22));
                Log.d("AldeLor", "stopAndHideAll completed");
                return;
            case 10: // hide player views
                if (this.activity.vlcContainer != null) {
                    this.activity.vlcContainer.setVisibility(View.GONE);
                }
                if (this.activity.controlsOverlay != null) {
                    this.activity.controlsOverlay.setVisibility(View.GONE);
                }
                if (this.activity.previewOverlay != null) {
                    this.activity.previewOverlay.setVisibility(View.GONE);
                }
                return;
            case 11: // reset the web player state and return to detail or preview screen
                this.activity.webView.evaluateJavascript(
                        "(function(){Player.isFullscreen=false;Player.isPlaying=false;Player.isPaused=false;Player.currentChannel=null;try{document.getElementById('fullscreenControls').classList.remove('active','visible');}catch(e){}var cat=Nav.currentCategory;if(cat==='movies')App.showScreen('movieDetailScreen');else if(cat==='series')App.showScreen('seriesDetailScreen');else{App.showScreen('previewScreen');App.renderPreview();}})()",
                        null);
                return;
            case 12: // show controls overlay
                // previewMode chooses between two layouts. In preview, the header, preview header
                // and footer, their parent and the hint are shown, and the info, progress and
                // channel panels and the button row are hidden. Outside preview it is the reverse.
                if (this.activity.headerView != null) {
                    this.activity.headerView.setVisibility(this.activity.previewMode ? View.VISIBLE : View.GONE);
                }
                if (this.activity.infoPanel != null) {
                    this.activity.infoPanel.setVisibility(this.activity.previewMode ? View.GONE : View.VISIBLE);
                }
                if (this.activity.progressPanel != null) {
                    this.activity.progressPanel.setVisibility(this.activity.previewMode ? View.GONE : View.VISIBLE);
                }
                if (this.activity.channelPanel != null) {
                    this.activity.channelPanel.setVisibility(this.activity.previewMode ? View.GONE : View.VISIBLE);
                }
                if (this.activity.upButton != null) {
                    // The parent of the up and down buttons is treated as the playback control
                    // row; both lookups may set visibility on the same parent.
                    View playControls = (View) this.activity.upButton.getParent();
                    if (playControls != null) {
                        playControls.setVisibility(this.activity.previewMode ? View.GONE : View.VISIBLE);
                    }
                }
                if (this.activity.downButton != null) {
                    View playControls = (View) this.activity.downButton.getParent();
                    if (playControls != null) {
                        playControls.setVisibility(this.activity.previewMode ? View.GONE : View.VISIBLE);
                    }
                }
                if (this.activity.previewHeader != null) {
                    this.activity.previewHeader.setVisibility(this.activity.previewMode ? View.VISIBLE : View.GONE);
                }
                if (this.activity.previewFooter != null) {
                    this.activity.previewFooter.setVisibility(this.activity.previewMode ? View.VISIBLE : View.GONE);
                }
                if (this.activity.previewHeader != null) {
                    View previewControls = (View) this.activity.previewHeader.getParent();
                    if (previewControls != null) {
                        previewControls.setVisibility(this.activity.previewMode ? View.VISIBLE : View.GONE);
                    }
                }
                if (this.activity.hintView != null) {
                    this.activity.hintView.setVisibility(this.activity.previewMode ? View.VISIBLE : View.GONE);
                }
                this.activity.controlsOverlay.setVisibility(View.VISIBLE);
                this.activity.controlsOverlay.bringToFront();
                // The flag must be true before the progress task starts, because
                // ControlsHideRunnable stops re-posting itself as soon as controlsVisible is
                // false.
                this.activity.controlsVisible = true;
                if (this.activity.isPlaying()) {
                    MainActivity.setPlayPauseState(this.activity.playButton, "⏸", "Pausa");
                } else {
                    MainActivity.setPlayPauseState(this.activity.playButton, "▶", "Play");
                }
                this.activity.updateProgress();
                // The old progress task is removed before a new one is created, so at most one
                // chain of one-second updates runs at a time.
                if (this.activity.controlsHideRunnable != null) {
                    this.activity.handler.removeCallbacks(this.activity.controlsHideRunnable);
                }
                this.activity.controlsHideRunnable = new ControlsHideRunnable(5, this.activity);
                this.activity.handler.postDelayed(this.activity.controlsHideRunnable, 1000L);
                // The auto-hide timer is restarted on every call, so action 18 fires five seconds
                // after the latest show; repeated presses keep the controls up.
                if (this.activity.hideRunnable != null) {
                    this.activity.handler.removeCallbacks(this.activity.hideRunnable);
                }
                this.activity.hideRunnable = new ActivityRunnable(this.activity, 18);
                this.activity.handler.postDelayed(this.activity.hideRunnable, 5000L);
                return;
            case 13: // showInline
                // Order sets the stacking: the preview overlay is raised first and the video
                // container last, so in the FrameLayout the container ends up on top.
                if (this.activity.previewOverlay != null) {
                    this.activity.previewOverlay.setVisibility(View.VISIBLE);
                    this.activity.previewOverlay.bringToFront();
                }
                if (this.activity.controlsOverlay != null) {
                    this.activity.controlsOverlay.setVisibility(View.GONE);
                    this.activity.controlsVisible = false;
                }
                this.activity.vlcContainer.setVisibility(View.VISIBLE);
                this.activity.vlcContainer.bringToFront();
                return;
            case 14: { // switch the video container to fullscreen
                // The container fills its parent, and the controls overlay is raised after it so
                // it stays above the video.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                this.activity.vlcContainer.setLayoutParams(params);
                this.activity.vlcContainer.setVisibility(View.VISIBLE);
                this.activity.vlcContainer.bringToFront();
                if (this.activity.controlsOverlay != null) {
                    this.activity.controlsOverlay.bringToFront();
                }
                // Action 20 runs 100 ms later and passes the root layout's current width and
                // height to VLC.
                this.activity.handler.postDelayed(new ActivityRunnable(this.activity, 20), 100L);
                this.activity.showControls();
                // Focus goes to the second visible button, or to index 0 when there is one button;
                // with no visible buttons it becomes -1, and action 15 then highlights nothing.
                this.activity.focusedIndex = Math.min(1, this.activity.getVisibleButtons().size() - 1);
                this.activity.highlightSelectedControl();
                this.activity.notifyState("fullscreen");
                return;
            }
            case 15: { // highlight the selected control
                // Only LinearLayout items get a background. The focused index gets the accent
                // colour and the others a grey at alpha 200 of 255. Corners are 10 dp in pixels,
                // e.g. 20 px at density 2.0.
                ArrayList<View> items = this.activity.getVisibleButtons();
                for (int i = 0; i < items.size(); i++) {
                    View v = items.get(i);
                    if (v instanceof LinearLayout) {
                        LinearLayout item = (LinearLayout) v;
                        GradientDrawable bg = new GradientDrawable();
                        if (i == this.activity.focusedIndex) {
                            bg.setColor(Color.parseColor("#FF6B00"));
                        } else {
                            bg.setColor(Color.argb(200, 60, 60, 60));
                        }
                        bg.setCornerRadius(10 * this.activity.getResources().getDisplayMetrics().density);
                        item.setBackground(bg);
                    }
                }
                return;
            }
            case 16: // hide controls overlay
                if (this.activity.controlsOverlay != null) {
                    this.activity.controlsOverlay.setVisibility(View.GONE);
                }
                this.activity.controlsVisible = false;
                return;
            case 17: { // switch the video container back to the preview box
                // Puts the container back in the preview box, using physicalWidth and
                // physicalHeight as its size and physicalX and physicalY as margins from the
                // top-start corner. Action 21 then passes the same size to VLC after 100 ms.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        this.activity.physicalWidth, this.activity.physicalHeight);
                params.leftMargin = this.activity.physicalX;
                params.topMargin = this.activity.physicalY;
                params.gravity = Gravity.TOP | Gravity.START;
                this.activity.vlcContainer.setLayoutParams(params);
                this.activity.handler.postDelayed(new ActivityRunnable(this.activity, 21), 100L);
                this.activity.notifyState("preview");
                return;
            }
            case 18: // doHideControls
                this.activity.hideControls();
                return;
            case 19: { // showHistoryPanel
                // The panel is built only once and kept in historyPanel; later calls only rebuild
                // the rows inside historyList.
                if (this.activity.historyPanel == null) {
                    // Density is halved on TV devices: at density 2.0 a TV gets scale 1.0, so the
                    // 20-unit padding becomes 20 px, while a phone at 2.0 gets 40 px.
                    float scale = this.activity.getResources().getDisplayMetrics().density
                            * (this.activity.isTvDevice ? 0.5F : 1.0F);
                    this.activity.historyPanel = new FrameLayout(this.activity);
                    this.activity.historyPanel.setBackgroundColor(Color.TRANSPARENT);
                    LinearLayout box = new LinearLayout(this.activity);
                    box.setOrientation(LinearLayout.VERTICAL);
                    int padding = (int) (20.0F * scale);
                    box.setPadding(padding, padding, padding, padding);
                    GradientDrawable boxBg = new GradientDrawable();
                    boxBg.setColor(Color.argb(240, 10, 10, 10));
                    boxBg.setStroke((int) (2.0F * scale), Color.parseColor("#FF6B00"));
                    boxBg.setCornerRadius((int) (scale * 15.0F));
                    box.setBackground(boxBg);
                    TextView title = new TextView(this.activity);
                    title.setText("\u25c0\ud83d\udccb Ultimi canali");
                    title.setTextSize(this.activity.isTvDevice ? 13.0F : 16.0F);
                    title.setTextColor(Color.parseColor("#FF6B00"));
                    title.setPadding(0, 0, 0, (int) (scale * 10.0F));
                    box.addView(title);
                    ScrollView scrollView = new ScrollView(this.activity);
                    this.activity.historyList = new LinearLayout(this.activity);
                    this.activity.historyList.setOrientation(LinearLayout.VERTICAL);
                    scrollView.addView(this.activity.historyList);
                    box.addView(scrollView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // A box 300 units wide is centred vertically inside a full-height panel 340
                    // units wide. The panel is aligned to the end edge with a 30-unit right
                    // margin, and every unit is multiplied by scale.
                    this.activity.historyPanel.addView(box, new FrameLayout.LayoutParams(
                            (int) (300.0F * scale), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
                    FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                            (int) (340.0F * scale), FrameLayout.LayoutParams.MATCH_PARENT);
                    panelParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    panelParams.rightMargin = (int) (scale * 30.0F);
                    this.activity.rootLayout.addView(this.activity.historyPanel, panelParams);
                }
                // scale is computed again here because the first value exists only inside the
                // creation block.
                float scale = this.activity.getResources().getDisplayMetrics().density
                        * (this.activity.isTvDevice ? 0.5F : 1.0F);
                this.activity.historyList.removeAllViews();
                // Builds one row for each entry in activity.channels, labelled with entry[0]. The
                // row's position is stored both as its tag and in its HistoryItemClickListener.
                for (int i = 0; i < this.activity.channels.size(); i++) {
                    String[] entry = this.activity.channels.get(i);
                    LinearLayout row = new LinearLayout(this.activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    int horizontalPadding = (int) (scale * 12.0F);
                    int verticalPadding = (int) (scale * 10.0F);
                    row.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    GradientDrawable rowBg = new GradientDrawable();
                    rowBg.setColor(Color.parseColor("#1A1A1A"));
                    rowBg.setCornerRadius((int) (8.0F * scale));
                    row.setBackground(rowBg);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowParams.bottomMargin = (int) (6.0F * scale);
                    TextView icon = new TextView(this.activity);
                    icon.setText("\ud83d\udcfa");
                    icon.setTextSize(this.activity.isTvDevice ? 16.0F : 22.0F);
                    // verticalPadding also serves as the gap to the right of the icon.
                    icon.setPadding(0, 0, verticalPadding, 0);
                    row.addView(icon);
                    TextView name = new TextView(this.activity);
                    name.setText(entry[0]);
                    name.setTextSize(this.activity.isTvDevice ? 12.0F : 15.0F);
                    name.setTextColor(Color.WHITE);
                    name.setSingleLine(true);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    // Zero width with weight 1 lets the name fill the rest of the row; single-line
                    // mode with an end ellipsis cuts long names short.
                    row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                    row.setTag(Integer.valueOf(i));
                    row.setOnClickListener(new HistoryItemClickListener(this.activity, i));
                    this.activity.historyList.addView(row, rowParams);
                }
                this.activity.historyPanel.setVisibility(View.VISIBLE);
                this.activity.historyPanel.bringToFront();
                // The list opens with the first row selected, even when channels is empty;
                // updateChannelHighlight applies the selection.
                this.activity.channelListVisible = true;
                this.activity.channelIndex = 0;
                this.activity.updateChannelHighlight();
                return;
            }
            case 20: // adjustVideoSize
                // The window size is set only when VLC's output views are attached; otherwise
                // nothing happens.
                if (this.activity.vlcPlayer != null) {
                    IVLCVout vlcVout = this.activity.vlcPlayer.getVLCVout();
                    if (vlcVout.areViewsAttached()) {
                        int videoWidth = this.activity.rootLayout.getWidth();
                        int videoHeight = this.activity.rootLayout.getHeight();
                        Log.d("AldeLor", "Setting VLC window size to: " + videoWidth + "x" + videoHeight);
                        vlcVout.setWindowSize(videoWidth, videoHeight);
                    }
                }
                return;
            case 21: // adjustPreviewSize
                if (this.activity.vlcPlayer != null) {
                    IVLCVout vlcVout = this.activity.vlcPlayer.getVLCVout();
                    if (vlcVout.areViewsAttached()) {
                        Log.d("AldeLor", "Updating VLC window size to: " + this.activity.physicalWidth + "x" + this.activity.physicalHeight);
                        vlcVout.setWindowSize(this.activity.physicalWidth, this.activity.physicalHeight);
                    }
                }
                return;
            case 22: // hideControlsAndContainer
                Log.d("AldeLor", "Hiding controls and container on UI thread");
                if (this.activity.controlsOverlay != null) {
                    this.activity.controlsOverlay.setVisibility(View.GONE);
                    Log.d("AldeLor", "controlsOverlay set to GONE");
                }
                if (this.activity.previewOverlay != null) {
                    this.activity.previewOverlay.setVisibility(View.VISIBLE);
                }
                if (this.activity.vlcContainer != null) {
                    this.activity.vlcContainer.setVisibility(View.GONE);
                    Log.d("AldeLor", "vlcContainer set to GONE");
                }
                return;
            case 23: // show preview overlay and video container
                if (this.activity.previewOverlay != null) {
                    this.activity.previewOverlay.setVisibility(View.VISIBLE);
                    this.activity.previewOverlay.bringToFront();
                }
                this.activity.vlcContainer.setVisibility(View.VISIBLE);
                this.activity.vlcContainer.bringToFront();
                return;
            case 24: // empty VPN profile
                // Reports the VPN as disconnected to the UI and tells the user with a toast that
                // the .ovpn file was empty.
                this.activity.showVpnState("disconnected");
                this.activity.showToast("File .ovpn vuoto");
                return;
            case 25: // hide preview overlay while playing
                // The overlay is hidden only once playing is true; action 26 makes the same check
                // without testing previewOverlay for null.
                if (this.activity.previewOverlay != null && this.activity.playing) {
                    this.activity.previewOverlay.setVisibility(View.GONE);
                }
                return;
            case 26: // hide preview overlay while playing
                if (this.activity.playing) {
                    this.activity.previewOverlay.setVisibility(View.GONE);
                }
                return;
            case 27: // hide buffering text and preview overlay
                // Queued when VLC reports Playing (see StatusTextUpdater), to clear the buffering
                // text and the preview overlay together.
                if (this.activity.messageView != null) {
                    this.activity.messageView.setVisibility(View.GONE);
                }
                if (this.activity.previewOverlay != null) {
                    this.activity.previewOverlay.setVisibility(View.GONE);
                }
                return;
            default: // initialize ExoPlayer
                // Any action code not listed above builds a new ExoPlayer, renders it into
                // textureView and registers an ExoPlayerListener; the exoPlayer field is
                // overwritten.
                this.activity.exoPlayer = new ExoPlayer.Builder(this.activity).build();
                this.activity.exoPlayer.setVideoTextureView(this.activity.textureView);
                this.activity.exoPlayer.addListener(new ExoPlayerListener(this.activity));
                Log.d("AldeLor", "ExoPlayer initialized");
                return;
        }
    }
}
