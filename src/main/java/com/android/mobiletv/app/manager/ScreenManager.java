/*
 * Keeps one stack of overlay views drawn over the TV picture, plus a byte view state, and keeps
 * the two in step as screens open and close. setState maps a state to its view singleton, moves
 * that view to the top of the stack and shows it. The TV screen state instead pops and hides every
 * view, and popView goes back one level. After each change the shortcut, caption and ViewDsmcc
 * overlays are updated in that order, and the controller's weak-signal check is restarted.
 * setActivity must run before any method that touches the window, including the brightness and
 * window-alpha setters.
 */
package com.android.mobiletv.app.manager;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.controller.Controller;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.ui.ViewAddSchedule;
import com.android.mobiletv.app.ui.ViewCaption;
import com.android.mobiletv.app.ui.ViewCapture;
import com.android.mobiletv.app.ui.ViewChannelChange;
import com.android.mobiletv.app.ui.ViewChannelList;
import com.android.mobiletv.app.ui.ViewDetailInformation;
import com.android.mobiletv.app.ui.ViewDsmcc;
import com.android.mobiletv.app.ui.ViewFavorite;
import com.android.mobiletv.app.ui.ViewGinga;
import com.android.mobiletv.app.ui.ViewImageViewer;
import com.android.mobiletv.app.ui.ViewRecord;
import com.android.mobiletv.app.ui.ViewRecordFile;
import com.android.mobiletv.app.ui.ViewReplay;
import com.android.mobiletv.app.ui.ViewSchedule;
import com.android.mobiletv.app.ui.ViewSettings;
import com.android.mobiletv.app.ui.ViewShortcut;
import com.android.mobiletv.app.ui.ViewTVGuide;

import java.util.Stack;

/**
 * Lazily created singleton: getInstance returns the same object until destroy clears it.
 */
public class ScreenManager {

    public static final byte VIEW_STATE_TV_SCREEN = 1;
    public static final byte VIEW_STATE_SHORTCUT = 2;
    public static final byte VIEW_STATE_CHANNEL_LIST = 3;
    public static final byte VIEW_STATE_SCHEDULE = 4;
    public static final byte VIEW_STATE_TV_GUIDE = 5;
    public static final byte VIEW_STATE_SAVED_FILES = 6;
    public static final byte VIEW_STATE_RECORD = 11;
    public static final byte VIEW_STATE_CAPTURED_IMAGE = 12;
    public static final byte VIEW_STATE_PROGRAM_INFORMATION = 13;
    public static final byte VIEW_STATE_SETTINGS = 18;
    public static final byte VIEW_STATE_MANUAL_RESERVE = 19;
    public static final byte VIEW_STATE_REPLAY = 21;
    public static final byte VIEW_STATE_GINGA = 22;
    public static final byte VIEW_STATE_IMAGE_VIEW = 24;
    public static final byte VIEW_STATE_FAVORITE = 25;
    public static final byte VIEW_STATE_CHANNEL_CHANGE = 26;
    /**
     * VIEW_STATE_NONE is mState before any setState or popView. The numbers are not contiguous,
     * and no state uses 0, which is what convertViewToState returns for an unmapped view.
     */
    public static final byte VIEW_STATE_NONE = -1;

    public static final byte SIZE_FULLSCREEN = 0;
    public static final byte SIZE_16X9 = 1;
    public static final byte SIZE_4X3 = 2;
    public static final byte SIZE_POTRAIT = 3;
    public static final byte SIZE_CUSTOM = 4;

    public static final byte TARGET_UNKNOWN = 0;
    public static final byte TARGET_ARIMA = 1;

    /**
     * Static although owned by the singleton, so each constructor run replaces it with an empty
     * stack. The top element is the view in front, and a view appears at most once because every
     * push is preceded by remove.
     */
    private static Stack<IUIViewStub> mViewStack;

    private Activity mActivity = null;
    private static ScreenManager sInstance = null;
    private byte mState = VIEW_STATE_NONE;
    public long mHideViewTimer = 3000;

    /**
     * Set by setTarget from the display width; it stays TARGET_UNKNOWN until setActivity runs.
     */
    public byte target = TARGET_UNKNOWN;

    private ScreenManager() {
        Trace.d("screenManager");
        mViewStack = new Stack<IUIViewStub>();
    }

    /**
     * Reads the default display metrics through mActivity, so setActivity must already have stored
     * a non-null activity. Any width other than 800 pixels selects TARGET_ARIMA. A width of 800
     * leaves target unchanged, and this method never sets it back to TARGET_UNKNOWN.
     */
    public void setTarget() {

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int dpi = dm.densityDpi;
        int pixelHeight = dm.heightPixels;
        int pixelWidth = dm.widthPixels;

        if (pixelWidth != 800)
            target = TARGET_ARIMA;

        Trace.e("jane.doe temp setTarget() widthPixels " + pixelWidth);
    }

    /**
     * Not synchronized, so creation assumes callers on one thread. After destroy, the next call
     * builds a new instance with an empty stack.
     */
    public static ScreenManager getInstance() {
        if (sInstance == null) {
            Trace.d("getInstance");
            sInstance = new ScreenManager();
        }

        return sInstance;
    }

    /**
     * Also recomputes target, so the activity must already have a window manager at this point.
     */
    public void setActivity(Activity activity) {
        Trace.d("setActivity");
        mActivity = activity;
        setTarget();
    }

    public Activity getActivity() {
        Trace.d("getActivity");
        return mActivity;
    }

    /**
     * Forwards the pause to every stacked view from bottom to top, not only the one in front.
     */
    public void onPause() {
        if (mViewStack != null) {
            for (int i = 0; i < mViewStack.size(); i++) {
                mViewStack.get(i).onPause();
            }
        }
    }

    public void onResume() {
        if (mViewStack != null) {
            for (int i = 0; i < mViewStack.size(); i++) {
                mViewStack.get(i).onResume();
            }
        }
    }

    /**
     * Example: with stack [ChannelList, TVGuide], setState(VIEW_STATE_CHANNEL_LIST) reorders the
     * stack to [TVGuide, ChannelList] and shows the channel list. With an empty stack,
     * setState(VIEW_STATE_RECORD) pushes and shows ViewRecord.
     */
    public void setState(byte newState) {
        Trace.d(String.format("setState = %d", newState));

        IUIViewStub nextView = null;

        // Only the listed states map to a view. SHORTCUT, TV_SCREEN and unknown values leave
        // nextView null, so the code below only hides the current top view, if any, without
        // popping it.
        switch (newState) {
        case VIEW_STATE_SHORTCUT:
            break;
        case VIEW_STATE_TV_SCREEN:
            // Hides each view from top to bottom while emptying the stack, so returning to the TV
            // picture leaves no overlay recorded.
            while (!mViewStack.isEmpty()) {
                mViewStack.pop().hide();
            }

            break;
        case VIEW_STATE_CHANNEL_CHANGE:
            nextView = ViewChannelChange.getInstance();
            break;
        case VIEW_STATE_CAPTURED_IMAGE:
            nextView = ViewCapture.getInstance();
            break;
        case VIEW_STATE_CHANNEL_LIST:
            nextView = ViewChannelList.getInstance();
            break;
        case VIEW_STATE_TV_GUIDE:
            nextView = ViewTVGuide.getInstance();
            break;
        case VIEW_STATE_PROGRAM_INFORMATION:
            nextView = ViewDetailInformation.getInstance();
            break;
        case VIEW_STATE_REPLAY:
            nextView = ViewReplay.getInstance();
            break;
        case VIEW_STATE_SETTINGS:
            nextView = ViewSettings.getInstance();
            break;
        case VIEW_STATE_RECORD:
            nextView = ViewRecord.getInstance();
            break;
        case VIEW_STATE_SCHEDULE:
            nextView = ViewSchedule.getInstance();
            break;
        case VIEW_STATE_MANUAL_RESERVE:
            nextView = ViewAddSchedule.getInstance();
            break;
        case VIEW_STATE_SAVED_FILES:
            nextView = ViewRecordFile.getInstance();
            break;
        case VIEW_STATE_GINGA:
            nextView = ViewGinga.getInstance();
            break;
        case VIEW_STATE_FAVORITE:
            nextView = ViewFavorite.getInstance();
            break;
        case VIEW_STATE_IMAGE_VIEW:
            nextView = ViewImageViewer.getInstance(mActivity);
            break;
        default:
            break;
        }

        // A view that is deeper in the stack is moved to the top and shown; the view that was on
        // top is not hidden in this branch.
        if (mViewStack.contains(nextView) && mViewStack.peek() != nextView) {
            mViewStack.remove(nextView);
            mViewStack.push(nextView);
            nextView.show();
        }
        else {
            // Reached when nextView is null, new to the stack, or already on top. The current top
            // is hidden but stays on the stack, so a later popView or showTopView can show it
            // again.
            if (!mViewStack.isEmpty()) {
                IUIViewStub view = mViewStack.peek();
                view.hide();
            }

            // A view already on top is hidden and shown again, not stacked twice.
            if (nextView != null) {
                mViewStack.remove(nextView);
                mViewStack.push(nextView);
                nextView.show();
            }
        }

        // mState keeps newState even for SHORTCUT, but getState reports the top view's state
        // whenever the stack is not empty.
        mState = newState;

        // Shortcut visibility is settled first because the caption and ViewDsmcc updates read
        // ViewShortcut.isShow and getBottomState.
        updateShortcutView(mState);
        updateCaptionView(mState);
        updateDsmccView(mState);

        if (Controller.getController() != null)
            Controller.getController().reStartSignalWeakCheck();
    }

    /**
     * States not listed, such as CHANNEL_CHANGE, IMAGE_VIEW and REPLAY, leave the shortcut view as
     * it is. Capture, settings and favorites show it with setRightState(false), while the TV
     * screen and the other listed views hide it with setRightState(true).
     */
    private void updateShortcutView(byte nextState) {
        switch (nextState) {
        case VIEW_STATE_TV_SCREEN:
            ViewShortcut.getInstance().setRightState(true);
            ViewShortcut.getInstance().hide();
            break;
        case VIEW_STATE_SHORTCUT:
            break;

        case VIEW_STATE_CAPTURED_IMAGE:
        case VIEW_STATE_SETTINGS:
        case VIEW_STATE_FAVORITE:
            ViewShortcut.getInstance().setRightState(false);
            ViewShortcut.getInstance().show();
            break;

        case VIEW_STATE_RECORD:
        case VIEW_STATE_CHANNEL_LIST:
        case VIEW_STATE_GINGA:
        case VIEW_STATE_TV_GUIDE:
        case VIEW_STATE_SCHEDULE:
        case VIEW_STATE_PROGRAM_INFORMATION:
        case VIEW_STATE_MANUAL_RESERVE:
        case VIEW_STATE_SAVED_FILES:
            ViewShortcut.getInstance().setRightState(true);
            ViewShortcut.getInstance().hide();
            break;
        case VIEW_STATE_REPLAY:
        }
    }

    /**
     * Captions appear only on the TV screen, and any other state hides the caption view if it is
     * showing. On the TV screen, a caption preference of VALUE_OFF hides it. Otherwise it is shown
     * when the shortcut is hidden, or when the shortcut is shown with getBottomState false, and
     * left unchanged when the shortcut is shown with getBottomState true.
     */
    private void updateCaptionView(byte nextState) {
        switch (nextState) {
        case VIEW_STATE_TV_SCREEN:
            if (!ViewShortcut.getInstance().isShow()) {
                int caption = MTVPreferences.getInstance().getCaption();

                if (caption == MTVPreferences.VALUE_OFF)
                    ViewCaption.getInstance().hide();
                else
                    ViewCaption.getInstance().show();

            }
            else {
                int caption = MTVPreferences.getInstance().getCaption();

                if (caption == MTVPreferences.VALUE_OFF)
                    ViewCaption.getInstance().hide();
                else {
                    if (!ViewShortcut.getInstance().getBottomState())
                        ViewCaption.getInstance().show();
                }
            }

            break;

        default:
            if (ViewCaption.getInstance().isShow())
                ViewCaption.getInstance().hide();
        }
    }

    /**
     * ViewDsmcc follows the interactive-service preference only on the TV screen while the
     * shortcut view is hidden. With the shortcut shown it is left as it is, and every other state
     * hides it.
     */
    private void updateDsmccView(byte nextState) {
        switch (nextState) {
        case VIEW_STATE_TV_SCREEN:
            if (!ViewShortcut.getInstance().isShow()) {

                int interactiveService = MTVPreferences.getInstance().getInteractiveService();

                if (interactiveService == MTVPreferences.VALUE_OFF)
                    ViewDsmcc.getInstance().hide();
                else
                    ViewDsmcc.getInstance().show();
            }

            break;

        default:
            if (ViewDsmcc.getInstance().isShow())
                ViewDsmcc.getInstance().hide();
        }
    }

    /**
     * Removes and hides the top view, then shows the new top and derives mState from it; an empty
     * stack means the TV screen. The overlay updates then run as in setState. Example: [TVGuide,
     * ChannelList] becomes [TVGuide], with mState VIEW_STATE_TV_GUIDE.
     */
    public void popView() {
        if (!mViewStack.isEmpty()) {
            IUIViewStub view = mViewStack.pop();
            view.hide();
            if (!mViewStack.isEmpty()) {
                view = mViewStack.peek();
                view.show();
                mState = convertViewToState(mViewStack.get(mViewStack.size() - 1));
            }
            else {
                mState = VIEW_STATE_TV_SCREEN;
            }
        }
        else {
            mState = VIEW_STATE_TV_SCREEN;
        }
        updateShortcutView(mState);
        updateCaptionView(mState);
        updateDsmccView(mState);
        if (Controller.getController() != null)
            Controller.getController().reStartSignalWeakCheck();
    }

    /**
     * The top of the stack overrides and overwrites the stored mState. So after
     * setState(VIEW_STATE_SHORTCUT) with a channel list stacked, this returns
     * VIEW_STATE_CHANNEL_LIST. With an empty stack, the last stored state is returned.
     */
    public byte getState() {
        if ((mViewStack != null) & (mViewStack.size() > 0)) {
            mState = convertViewToState(mViewStack.get(mViewStack.size() - 1));
        }

        Trace.d(String.format("getState = %d", mState));

        return mState;
    }

    /**
     * Shows the top view again without changing the stack. The logged mState can differ from the
     * top view, since only getState refreshes it from the stack.
     */
    public void showTopView() {
        Trace.i(String.format("showTopView, TopView = " + mState));
        
        if (!mViewStack.isEmpty()) {
            IUIViewStub view = mViewStack.peek();
            view.show();
            // view cannot be null
        }
    }

    public void hideTopView() {
        Trace.i(String.format("hideTopView, TopView = " + mState));

        if (!mViewStack.isEmpty()) {
            IUIViewStub view = mViewStack.peek();
            view.hide();
            // view cannot be null
        }
    }

    public float getBrightnessLevel() {
        return MTVPreferences.getInstance().getBrightness();
    }

    /**
     * Zero is raised to 0.1 before it is applied as the window's screenBrightness, so neither the
     * window nor the saved preference ever receives 0.
     */
    public void setBrightnessLevel(float level) {
        Window localWindow = mActivity.getWindow();

        Trace.d("level :" + level);

        if (level == 0)
            level = 0.1f;

        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        localLayoutParams.screenBrightness = level;
        localWindow.setAttributes(localLayoutParams);
        MTVPreferences.getInstance().setBrightness(level);
    }

    public float getContrastLevel() {
        return MTVPreferences.getInstance().getContrast();
    }

    /**
     * The level becomes the window alpha. Zero is raised to 0.1 so the window cannot become fully
     * transparent, and the adjusted value is what gets saved.
     */
    public void setContrastLevel(float level) {
        Window localWindow = mActivity.getWindow();

        Trace.d("level :" + level);

        if (level == 0)
            level = 0.1f;

        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        localLayoutParams.alpha = level;
        localWindow.setAttributes(localLayoutParams);
        MTVPreferences.getInstance().setContrast(level);
    }

    /**
     * Drops the singleton and empties the shared stack without hiding any view. A later
     * getInstance starts over with a new stack and VIEW_STATE_NONE, and setActivity must be called
     * again.
     */
    public void destroy() {
        Trace.d("destroy()");
        if (sInstance != null) {
            sInstance = null;
            mViewStack.clear();
        }
    }

    /**
     * Refreshes the program-related view for the stored mState by calling show again, but only if
     * that view is already visible; other states do nothing.
     */
    public void updateProgramViews() {
        switch (mState) {
        case VIEW_STATE_CHANNEL_LIST:
            if (ViewChannelList.getInstance().isShow())
                ViewChannelList.getInstance().show();
            break;

        case VIEW_STATE_TV_GUIDE:
            if (ViewTVGuide.getInstance().isShow())
                ViewTVGuide.getInstance().show();
            break;

        case VIEW_STATE_PROGRAM_INFORMATION:
            if (ViewDetailInformation.getInstance().isShow())
                ViewDetailInformation.getInstance().show();
            break;
        }
    }

    /**
     * Maps a stacked view back to its state constant by class. Every view that setState pushes has
     * a branch here, so the state round-trips; an unmatched view yields 0, which no state uses.
     */
    private byte convertViewToState(IUIViewStub view) {
        byte state = 0;

        if (view instanceof ViewRecordFile)
            state = ScreenManager.VIEW_STATE_SAVED_FILES;
        else if (view instanceof ViewSchedule)
            state = ScreenManager.VIEW_STATE_SCHEDULE;
        else if (view instanceof ViewTVGuide)
            state = ScreenManager.VIEW_STATE_TV_GUIDE;
        else if (view instanceof ViewChannelList)
            state = ScreenManager.VIEW_STATE_CHANNEL_LIST;
        else if (view instanceof ViewDetailInformation)
            state = ScreenManager.VIEW_STATE_PROGRAM_INFORMATION;
        else if (view instanceof ViewRecord)
            state = ScreenManager.VIEW_STATE_RECORD;
        else if (view instanceof ViewCapture)
            state = ScreenManager.VIEW_STATE_CAPTURED_IMAGE;
        else if (view instanceof ViewSettings)
            state = ScreenManager.VIEW_STATE_SETTINGS;
        else if (view instanceof ViewAddSchedule)
            state = ScreenManager.VIEW_STATE_MANUAL_RESERVE;
        else if (view instanceof ViewReplay)
            state = ScreenManager.VIEW_STATE_REPLAY;
        else if (view instanceof ViewGinga)
            state = ScreenManager.VIEW_STATE_GINGA;
        else if (view instanceof ViewImageViewer)
            state = ScreenManager.VIEW_STATE_IMAGE_VIEW;
        else if (view instanceof ViewFavorite)
            state = ScreenManager.VIEW_STATE_FAVORITE;
        else if (view instanceof ViewChannelChange)
            state = ScreenManager.VIEW_STATE_CHANNEL_CHANGE;

        return state;
    }
}
