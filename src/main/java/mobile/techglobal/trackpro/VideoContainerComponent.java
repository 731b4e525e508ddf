/*
 * Builds a grid of up to four video slots inside the container layout and lets one slot be zoomed
 * to fill the screen. The constructor inflates video_items_container into the parent and caches
 * the two row layouts and the four slot and control frames. render() sets row and slot weights
 * from the channel count, then creates one player per slot and gives it the matching URL, or an
 * empty one. addVideo builds a VLCVideoComponent for models in Constants.StreamaxModels and a
 * VideoComponent otherwise; each player holds a reference back to this container. play, stop and
 * toggleMute act on the slot at _activeVideoIndex, which only setFullActiveVideo changes when
 * zooming in, and all of them index into _videoComponents, so render() must run first.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.Product;

public class VideoContainerComponent extends LinearLayout
        implements IVideoEventListener {
    private Context _context;
    /**
     * One player per slot, in creation order; addVideo caps it at four, and list position equals
     * the slot index given to each player.
     */
    ArrayList<IVideoComponent> _videoComponents;
    private LinearLayout _layout;
    /**
     * Row layouts video_line_1 and video_line_2, found once in the constructor; zooming in hides
     * one of them.
     */
    ArrayList<LinearLayout> _lineLayouts;
    /**
     * Slot frames video_container_1 to video_container_4 at indexes 0 to 3; zooming in hides every
     * one but the active slot.
     */
    ArrayList<FrameLayout> _videoContainerLayouts;
    /**
     * Per-slot frames passed to each player when addVideo creates it.
     */
    ArrayList<FrameLayout> _controlLayouts;
    /**
     * Stream URLs by slot; slots past the end of this list get an empty URL in bindVideoUrls.
     */
    ArrayList<String> _videoUrls;

    /**
     * Visible slot count that picks the weight layout in renderByChannelNumber and the display
     * width in onSizeChanged; values outside 1 to 4 leave the inflated weights untouched.
     */
    private int _channelNumber = 4;
    /**
     * Slot that play, stop, toggleMute and the zoomed resize act on; it starts at 0 and changes
     * only when zooming in.
     */
    private int _activeVideoIndex = 0;
    /**
     * True while one slot fills the screen; flipped at the end of setFullActiveVideo.
     */
    private boolean _zoomedIn = false;
    public int lastPlayChannel = -1;
    private Runnable _onPlaying;
    private Runnable _onBuffering;
    public Product _product;
    /**
     * Views outside the grid that are hidden on zoom in and shown again on zoom out.
     */
    private ArrayList<View> _otherViews = new ArrayList<>();

    public VideoContainerComponent(
            Context context,
            ViewGroup parent,
            int channelNumber,
            Product product,
            ArrayList<String> videoUrls,
            Runnable onPlaying,
            Runnable onBuffering)
    {
        super(context);
        _lineLayouts = new ArrayList<>();
        _videoContainerLayouts = new ArrayList<>();
        _controlLayouts = new ArrayList<>();
        _videoComponents = new ArrayList<>();
        _context = context;
        _channelNumber = channelNumber;
        _videoUrls = videoUrls;
        _product = product;
        _onPlaying = onPlaying;
        _onBuffering = onBuffering;

        // With a non-null parent, inflate attaches the layout and returns the parent itself, so
        // the parent must be a LinearLayout for this cast, and the later lookups search the whole
        // parent.
        _layout = (LinearLayout)LayoutInflater
                .from(context)
                .inflate(R.layout.video_items_container, parent);

        for (int i = 0; i < 2; i++) {
            // Row ids are resolved by name at run time, so the layout must define video_line_1 and
            // video_line_2.
            LinearLayout videoLine = _layout.findViewById(getResources().getIdentifier("video_line_" + (i + 1), "id", _context.getPackageName()));
            _lineLayouts.add(videoLine);
        }

        // The same by-name lookup fetches the four slot frames and their control frames, keeping
        // index i paired with id number i + 1.
        for (int i = 0; i < 4; i++) {
            FrameLayout videoContainer = _layout.findViewById(getResources().getIdentifier("video_container_" + (i + 1), "id", _context.getPackageName()));
            FrameLayout controlLayout = _layout.findViewById(getResources().getIdentifier("control_layout_" + (i + 1), "id", _context.getPackageName()));
            _videoContainerLayouts.add(videoContainer);
            _controlLayouts.add(controlLayout);
        }
    }

    /**
     * Register views before zooming; they are only toggled inside setFullActiveVideo.
     */
    public void addOtherView(View otherView) {
        _otherViews.add(otherView);
    }

    /**
     * Sets the weights, then creates the players; a second call adds no players, because addVideo
     * stops at four.
     */
    public void render() {
        render4Windows();
    }

    void render4Windows() {
        renderByChannelNumber();
        // Always binds four slots, whatever _channelNumber is; the count only changes the weights
        // and which containers are hidden.
        bindVideoUrls(4);
    }

    /**
     * Sets border visibility and layout weights for the channel count. For example, 4 gives every
     * slot weight 3 and both rows weight 5, while 3 gives slot 1 weight 6, slots 2 and 3 weight 3,
     * slot 4 weight 0, and the rows 6 and 4. setFullActiveVideo calls it again to restore the grid
     * after a zoom.
     */
    void renderByChannelNumber() {
        // The model only matters in the two-channel case.
        String model = CommonHelper.getCamModel(_product.gp_model);

        switch (_channelNumber) {
            // One channel: slot 1 takes weight 6 and the second row is hidden.
            case 1:
                _layout.findViewById(R.id.border_1).setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_1).getLayoutParams()).weight = 6;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_4).getLayoutParams()).weight = 0;
                _layout.findViewById(R.id.video_line_2).setVisibility(View.GONE);
                break;
            case 2:
                _layout.findViewById(R.id.border_1).setVisibility(View.GONE);
                _layout.findViewById(R.id.border_2).setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_3).getLayoutParams()).weight = 0;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_4).getLayoutParams()).weight = 0;
                // Models in Constants.JimiModels, except the one excluded by name, get weight 5
                // per slot instead of 6.
                if (Constants.JimiModels.contains(model) && !model.equals("TC400")) {
                    ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_1).getLayoutParams()).weight = 5;
                    ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_2).getLayoutParams()).weight = 5;
                } else {
                    ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_1).getLayoutParams()).weight = 6;
                    ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_2).getLayoutParams()).weight = 6;
                }
                break;
            case 3:
                _layout.findViewById(R.id.border_1).setVisibility(View.GONE);
                _layout.findViewById(R.id.border_2).setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_1).getLayoutParams()).weight = 6;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_4).getLayoutParams()).weight = 0;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_2).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_3).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_line_1).getLayoutParams()).weight = 6;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_line_2).getLayoutParams()).weight = 4;
                break;
            case 4:
                _layout.findViewById(R.id.border_1).setVisibility(View.VISIBLE);
                _layout.findViewById(R.id.border_2).setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_1).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_2).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_3).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_4).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_line_1).getLayoutParams()).weight = 5;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_line_2).getLayoutParams()).weight = 5;
                break;
        }
    }

    /**
     * Creates the player for one slot, mounts it into video_layout_N, shows video_container_N and
     * sets its URL; index is 0-based while the ids are 1-based, so index 2 uses video_container_3.
     */
    private void addVideo(View rootView, String videoUrl, int index) {
        // Repeat renders therefore never stack extra players or views.
        if (_videoComponents.size() >= 4) {
            return;
        }
        IVideoComponent videoComponent;

        String model = CommonHelper.getCamModel(_product.gp_model);
        if (!TextUtils.isEmpty(_product.gp_input_limit)) {
            // the parsed input limit is not used here
            Integer.parseInt(_product.gp_input_limit);
        }
        // Only the VLC player also gets this container as its event listener, which the
        // onSizeChanged callbacks depend on.
        if (Constants.StreamaxModels.contains(model)) {
            videoComponent = new VLCVideoComponent(_context, this, _controlLayouts.get(index), _onPlaying, _onBuffering, index);
        } else {
            videoComponent = new VideoComponent(_context, _controlLayouts.get(index), _onPlaying, _onBuffering, index);
        }
        videoComponent.setVideoContainerComponent(this);
        _videoComponents.add(videoComponent);
        // Players must be FrameLayout subclasses, because the cast throws ClassCastException
        // otherwise.
        FrameLayout videoLayout = (FrameLayout) videoComponent;

        FrameLayout videoContainer = rootView.findViewById(getResources()
                .getIdentifier("video_container_" + (index + 1), "id", _context.getPackageName()));

        FrameLayout parentContainer = rootView.findViewById(getResources()
                .getIdentifier("video_layout_" + (index + 1), "id", _context.getPackageName()));

        // Height is 200 dp in pixels; for example, densityDpi 480 gives 480 / 160 * 200 = 600 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) ((float) rootView.getResources().getDisplayMetrics().densityDpi / 160.0f * 200f));
        layoutParams.gravity = Gravity.CENTER;
        videoLayout.setLayoutParams(layoutParams);
        parentContainer.addView(videoLayout);
        // The slot frame is made visible even when the slot lies beyond the channel count.
        videoContainer.setVisibility(View.VISIBLE);
        videoComponent.setPlayUrl(videoUrl);
    }

    /**
     * Plays only the active slot, and only if that player exists and its index is below the
     * device's gp_channels. Otherwise it shows a long toast with the channel count and still runs
     * _onPlaying, so the playing callback fires even when nothing starts.
     */
    public void play() {
        if (_activeVideoIndex < _videoComponents.size() && _activeVideoIndex < _product.gp_channels) {
            _videoComponents.get(_activeVideoIndex).play(false);
        } else {
            Toast.makeText(_context, String.format("Thiết bị chỉ hỗ trợ %s kênh!", _product.gp_channels), Toast.LENGTH_LONG).show();
            if (_onPlaying != null) {
                _onPlaying.run();
            }
        }
    }

    /**
     * Starts slots 0 to gp_channels - 1 with play(true), whatever _channelNumber is; gp_channels
     * must not exceed the players created (four after render).
     */
    public void playAll() {
        int n;
        for (n = 0; n < _product.gp_channels; n++) {
            _videoComponents.get(n).play(true);
        }
    }

    /**
     * Stops the active slot through its concrete type, and does nothing if render has not yet
     * created that player.
     */
    public void stop() {
        if (_activeVideoIndex >= _videoComponents.size()) {
            return;
        }
        IVideoComponent videoComponent = _videoComponents.get(_activeVideoIndex);
        if (videoComponent instanceof VideoComponent) {
            ((VideoComponent)videoComponent).stop();
        }
        if (videoComponent instanceof VLCVideoComponent) {
            ((VLCVideoComponent)videoComponent).stop();
        }
    }

    /**
     * Needs gp_channels not above the number of created players, the same rule as playAll.
     */
    public void stopAll() {
        for (int i = 0; i < _product.gp_channels; i++) {
            _videoComponents.get(i).stop();
        }
    }

    /**
     * Unlike stop, this does not check that the active player exists, so render must have run
     * first.
     */
    public void toggleMute() {
        _videoComponents.get(_activeVideoIndex).toggleMute();
    }

    /**
     * Toggles zoom for the given slot. Only zooming in needs the video to be playing, so a stream
     * that stopped or dropped while zoomed can still be zoomed out.
     */
    public void setFullActiveVideo(IVideoComponent activeVideo) {
        if (!_zoomedIn && !activeVideo.isPlaying()) {
            return;
        }
        // Zoom in: request landscape and fullscreen, hide outside views, give the grid the full
        // screen height, then collapse every other slot.
        if (!_zoomedIn) {
            // The zoomed slot is the active one that size callbacks resize.
            _activeVideoIndex = activeVideo.getIndex();
            ((Activity) _context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ((Activity) _context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            for (View view : _otherViews) {
                view.setVisibility(GONE);
            }

            LinearLayout.LayoutParams videoParentLayout = (LinearLayout.LayoutParams) _layout.findViewById(R.id.parent_layout).getLayoutParams();
            // The grid parent takes the display height from the system metrics.
            videoParentLayout.height = Resources.getSystem().getDisplayMetrics().heightPixels;

            // Each index hides one row and moves the weights; for index 0, the second row goes and
            // slot 1 takes weight 6 against 0 for slot 2.
            if (activeVideo.getIndex() == 0) {
                _lineLayouts.get(1).setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_1).getLayoutParams()).weight = 6;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_2).getLayoutParams()).weight = 0;
            } else if (activeVideo.getIndex() == 1) {
                _lineLayouts.get(0).setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_2).getLayoutParams()).weight = 6;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_3).getLayoutParams()).weight = 0;
            } else if (activeVideo.getIndex() == 2) {
                _lineLayouts.get(0).setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_2).getLayoutParams()).weight = 0;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_3).getLayoutParams()).weight = 6;
            } else if (activeVideo.getIndex() == 3) {
                _lineLayouts.get(1).setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_1).getLayoutParams()).weight = 0;
                ((LinearLayout.LayoutParams) _layout.findViewById(R.id.video_container_2).getLayoutParams()).weight = 6;
            }

            // Every other slot frame is hidden, so the active frame is the only one left in its
            // row.
            for (int i = 0; i < _videoContainerLayouts.size(); i++) {
                if (i != activeVideo.getIndex()) {
                    _videoContainerLayouts.get(i).setVisibility(View.GONE);
                }
            }

            // The player now fills its slot instead of keeping the fixed 200 dp height from
            // addVideo.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            FrameLayout activeVideoLayout = (FrameLayout) activeVideo;
            activeVideoLayout.setLayoutParams(layoutParams);
            // Raises the player above its siblings inside video_layout_N.
            activeVideoLayout.bringToFront();
            // Other players become INVISIBLE rather than GONE, so they keep their layout space
            // while unseen.
            for (int i = 0; i < _videoComponents.size(); i++) {
                if (i != activeVideo.getIndex()) {
                    ((FrameLayout) _videoComponents.get(i)).setVisibility(View.INVISIBLE);
                }
            }
            if (activeVideo instanceof VLCVideoComponent) {
                VLCVideoComponent vlcActiveVideo = (VLCVideoComponent) activeVideo;
                // VLC players get the screen height as width and that height divided by their
                // ratio as height; for example, 1920 px and a ratio of 16/9 give about 1920 by
                // 1080.
                vlcActiveVideo.resize(Resources.getSystem().getDisplayMetrics().heightPixels,  (int) (Resources.getSystem().getDisplayMetrics().heightPixels / vlcActiveVideo.getDisplayRatio()), true);
            }
        }
        else {
            ((Activity) _context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((Activity) _context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            for (View view : _otherViews) {
                view.setVisibility(VISIBLE);
            }

            LinearLayout.LayoutParams videoParentLayout = (LinearLayout.LayoutParams) _layout.findViewById(R.id.parent_layout).getLayoutParams();
            // Portrait grid height goes back to 400.5 dp in pixels; for example, densityDpi 320
            // gives 2 * 400.5 = 801 px.
            videoParentLayout.height = (int) ((float) getResources().getDisplayMetrics().densityDpi / 160.0f * 400.5);

            // Both rows and all slot frames are shown first, so renderByChannelNumber can re-hide
            // only what the channel count needs.
            _lineLayouts.get(0).setVisibility(View.VISIBLE);
            _lineLayouts.get(1).setVisibility(View.VISIBLE);
            for (int i = 0; i < _videoContainerLayouts.size(); i++) {
                _videoContainerLayouts.get(i).setVisibility(View.VISIBLE);
            }

            renderByChannelNumber();
            for (int i = 0; i < _videoComponents.size(); i++) {
                ((FrameLayout) _videoComponents.get(i)).setVisibility(View.VISIBLE);
            }
            // The player keeps its current size params; only gravity is applied again.
            FrameLayout activeVideoLayout = (FrameLayout) activeVideo;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) activeVideoLayout.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            activeVideoLayout.setLayoutParams(layoutParams);

            if (activeVideo instanceof VLCVideoComponent) {
                VLCVideoComponent vlcActiveVideo = (VLCVideoComponent) activeVideo;
                // VLC players return to the width and height stored by onSizeChanged(index, width,
                // height).
                vlcActiveVideo.resize(vlcActiveVideo.getDisplayWidth(), vlcActiveVideo.getDisplayHeight(), false);
            }
        }
        // The flip comes after either branch, so a refused zoom in on a non-playing video leaves
        // the state unchanged.
        _zoomedIn = !_zoomedIn;
    }

    /**
     * When zoomed, only the active slot is resized; otherwise every player is resized, which
     * expects all players to be VLCVideoComponent instances.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        if (_zoomedIn) {
            ((VLCVideoComponent) _videoComponents.get(_activeVideoIndex)).resize(width, height);

        } else {
            for (VLCVideoComponent vlcVideoComponent : (ArrayList<VLCVideoComponent>) (ArrayList<?>) _videoComponents) {
                vlcVideoComponent.resize(width, height);
            }
        }
    }

    /**
     * Resizes one slot and records its portrait display size, which zoom out reuses. Width is a
     * share of the screen width chosen by channel count and slot, and height is the reported
     * value. On a 1080 px wide screen, four channels give 540; three give 1080 for slot 0 and 540
     * for the rest; two on a Constants.JimiModels model give 1080 * 5 / 6 = 900.
     */
    @Override
    public void onSizeChanged(int index, int width, int height) {
        ((VLCVideoComponent) _videoComponents.get(index)).resize(width, height, false);

        switch (_channelNumber) {
            case 1:
                ((VLCVideoComponent) _videoComponents.get(index)).setDisplayWidth(Resources.getSystem().getDisplayMetrics().widthPixels);
                break;
            case 2:
                String model = CommonHelper.getCamModel(_product.gp_model);

                if (Constants.JimiModels.contains(model)) {
                    ((VLCVideoComponent) _videoComponents.get(index)).setDisplayWidth(Resources.getSystem().getDisplayMetrics().widthPixels * 5 / 6);
                } else {
                    ((VLCVideoComponent) _videoComponents.get(index)).setDisplayWidth(Resources.getSystem().getDisplayMetrics().widthPixels);
                }
                break;
            case 3:
                if (index == 0) {
                    ((VLCVideoComponent) _videoComponents.get(index)).setDisplayWidth(Resources.getSystem().getDisplayMetrics().widthPixels);
                } else {
                    ((VLCVideoComponent) _videoComponents.get(index)).setDisplayWidth(Resources.getSystem().getDisplayMetrics().widthPixels / 2);
                }
                break;
            case 4:
            // Any count outside 1 to 3 uses half the screen width.
            default:
                ((VLCVideoComponent) _videoComponents.get(index)).setDisplayWidth(Resources.getSystem().getDisplayMetrics().widthPixels / 2);
        }
        ((VLCVideoComponent) _videoComponents.get(index)).setDisplayHeight(height);
    }

    @Override
    public int getContainerHeight() {
        // Measured height of the grid, which is 0 before its first layout pass.
        return _layout.getHeight();
    }

    /**
     * Missing URLs become empty strings, so every slot up to channelNumber still gets a player.
     */
    private void bindVideoUrls(int channelNumber) {
        for (int i = 0; i < channelNumber; i++) {
            if (i < _videoUrls.size()) {
                addVideo(_layout, _videoUrls.get(i), i);
            } else {
                addVideo(_layout, "", i);
            }
        }
    }
}
