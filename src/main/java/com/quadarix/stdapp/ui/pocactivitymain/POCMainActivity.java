package com.quadarix.stdapp.ui.pocactivitymain;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quadarix.core.MPApiKeyValidator;
import com.quadarix.core.MPDataSetCacheManager;
import com.quadarix.core.MPSDKVersion;
import com.quadarix.core.QuadaRix;
import com.quadarix.core.errors.MIError;
import com.quadarix.stdapp.BuildConfig;
import com.quadarix.stdapp.R;
import com.quadarix.stdapp.helpers.QuadaRixUrlSchemeHelper;
import com.quadarix.stdapp.helpers.QuadaRixUtils;
import com.quadarix.stdapp.helpers.SharedPrefsHelper;
import com.quadarix.stdapp.models.PoCQuickLink;
import com.quadarix.stdapp.models.SchemeModel;
import com.quadarix.stdapp.ui.activitymain.QuadaRixActivity;
import com.quadarix.stdapp.ui.pocactivitymain.adapters.QuickLinksListAdapter;
import com.quadarix.stdapp.ui.pocactivitymain.models.QuickLinkItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Start - activity, the activity that is shown when the app is launched. This activity simply displays an input
 * field where a user can enter an API key.
 */
public class POCMainActivity extends AppCompatActivity {

    static final String TAG = "POCMainActivity";

    // RegExp pattern for matching whitespace
    static final Pattern REGEXP_PATTERN_EMPTY_SPACES = Pattern.compile( "\\s+" );

    // The pivotY - value of the background image is used to determine if the soft keyboard is open or hidden.
    // When the pivotY changes over a specified threshold (in dp) the state of the keyboard is determined to have changed.
    static final int BACKGROUND_IMAGE_PIVOT_Y_MIN_THRESHOLD_IN_DP = 80;

    public static final int QUICK_LINKS_GRIDVIEW_COLUMN_COUNT = 2;

    /**
     * Compared against the lowercased input, so case is ignored.
     */
    static final String TEST_MODE = ".testmode";
    // Pattern for validating a QuadaRix AliasKey

    public static final Pattern REGEXP_PATTERN_SOLUTION_ALIAS_VALIDITY = Pattern.compile( "[0-9a-zA-Z]+" );

    //////////////////////////////////////////////////////
    static private boolean validateAPIKeyStringFormat( String key ) {

        // matches() requires the entire string to fit the pattern, not just a substring.
        Matcher matcher = REGEXP_PATTERN_SOLUTION_ALIAS_VALIDITY.matcher( key );

        return matcher.matches();
    }


    ProgressBar mProgressBar;

    Button mGoButton;

    EditText mSolutionAliasInputText;
    TextInputLayout mSolutionAliasInputTextLayout;
    ImageButton mIbDataSets;
    Context mContext;

    View mActivityRootView;
    View mBackgroundView;
    View mInputBoxGroup;

    RecyclerView mQuickLinksRecyclerView;
    QuickLinksListAdapter mQuickLinksRecyclerViewAdapter;

    View mProviderSelectorGroup;
    Switch mProviderSwitch;
    Switch mBuildingSwitch;
    Switch mFloorSwitch;

    QuickLinksManager mQuickLinksManager;

    Handler mErrorMessageHandler;

    int mLastPivotY;
    /**
     * Pixel value derived from BACKGROUND_IMAGE_PIVOT_Y_MIN_THRESHOLD_IN_DP in onResume.
     */
    int keyboardUpThresholdYDiff;

    boolean keyboardShowing;
    float editTextBoxIdleConstraintBias;
    /**
     * True from a passed format check until a failed validity check. It blocks every entry point
     * into loadSolution.
     */
    boolean loadingSolution;

    /**
     * A runnable that is called from a handler to clear the error message
     */
    Runnable hideErrorMessage = () -> mSolutionAliasInputTextLayout.setError( null );


    /**
     * A callback receiving events from the QuickLinksRecyclerViewAdapter
     */
    QuickLinksListAdapter.ItemClickedListener quickLinksItemClickedListener = item -> {

        // Taps are ignored while a load is in progress. Clearing first drops the saved alias.
        // Quick-link keys are passed with isQuickLink true and are never persisted.
        if ( !isLoadingSolution() ) {

            closeKeyboard();
            clearEditText();

            loadSolution( item.apiKey, true );
        }
    };

    /**
     * A watcher of the state of the Edittext that handles the coupling of the toggling of the
     * clear-upper-right icon in the EditText-view
     */
    TextWatcher mEditTextViewTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count ) {

            // Any edit clears a shown error at once, because a delay of 0 skips the handler.
            hideTextInputErrorMessage( 0 );

            String inputStr = getInputTextString();

            if ( !inputStr.isEmpty() ) {
                
                mSolutionAliasInputText.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_clear_grey_24dp, 0 );
                
                mGoButton.setEnabled( true );

                // If we have encountered a space in the user input (user may have typed or pasted
                // in a solution id) - remove all spaces and send an updated input string back
                // into the textbox

                if ( inputStr.contains( " " ) ) {

                    String inputStrBefore = inputStr;

                    boolean removedChars = false;

                    inputStr = inputStr.trim();

                    if ( inputStrBefore.contains( " " ) ) {

                        Matcher emptyCharacterMatcher = REGEXP_PATTERN_EMPTY_SPACES.matcher( inputStrBefore );

                        inputStr = emptyCharacterMatcher.replaceAll("");

                        removedChars = true;
                    }


                    setInputTextString( inputStr, removedChars );
                }
            }
            else {

                mSolutionAliasInputText.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, 0, 0 );

                mGoButton.setEnabled( false );
                // Clearing here also removes the saved key alias, so an emptied field is not
                // restored on the next onResume.
                clearEditText();
            }
        }

        @Override
        public void afterTextChanged( Editable s ) {}
    };



    View.OnTouchListener solutionAliasInputTextOnTouchListener = ( view, motionEvent ) -> {

        if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) {

            Drawable[] drawables = mSolutionAliasInputText.getCompoundDrawables();

            // Index 2 is the right-hand drawable in the left/top/right/bottom array. In a
            // left-to-right layout that is the clear icon set as the end drawable. It is null
            // while the field is empty.
            Drawable rightDrawable = drawables[2];

            if ( rightDrawable == null )
                return false;

            // Only a release inside the icon-wide strip at the field's right edge clears the text.
            // The event is consumed there, and all other touches fall through to normal EditText
            // handling.
            if ( motionEvent.getX() >= ( mSolutionAliasInputText.getWidth() - rightDrawable.getBounds().width() ) ) {

                clearEditText();

                return true;
            }
        }

        return false;
    };


    //////////////////////////////////////////////////////
    TextView.OnEditorActionListener mEditTextViewOnEditorActionListener = ( v, actionId, event ) -> {

        if ( actionId == EditorInfo.IME_ACTION_GO ) {

            // Close the keyboard
            closeKeyboard();

            // Fetch the API key
            loadSolution( getInputTextString(), false );

            return true;
        }

        return false;
    };


    //////////////////////////////////////////////////////
    View.OnKeyListener mEditTextOnKeyListener = ( v, keyCode, event ) -> {

        if ( ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) || ( keyCode == KeyEvent.KEYCODE_ENTER ) ) ) {

            // Close the keyboard
            closeKeyboard();

            // Fetch the API key
            loadSolution( getInputTextString(), false );

            return true;
        }

        return false;
    };


    //////////////////////////////////////////////////////
    ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = () -> {

        float currentPivotY = mBackgroundView.getPivotY();

        if ( mLastPivotY == 0 )
            mLastPivotY = (int) currentPivotY;

        // The first pre-draw with a non-zero pivot sets the baseline, and it is never moved
        // afterwards. Every later frame is compared against it, so a pivot shift larger than
        // keyboardUpThresholdYDiff pixels counts as "keyboard up". A pivot of 0 leaves the
        // baseline unset and it is read again on the next frame.
        if ( Math.abs( mLastPivotY - currentPivotY ) > keyboardUpThresholdYDiff ) {
            // The callbacks fire only on a state change, not on every frame while the keyboard
            // stays open or closed.
            if ( !keyboardShowing ) {
                onKeyboardOpened();
            }

            keyboardShowing = true;
        }
        else {
            if ( keyboardShowing ) {
                onKeyboardClosed();
            }

            keyboardShowing = false;
        }

        // Returning true lets the current draw pass go ahead. Returning false would cancel it.
        return true;
    };

    //////////////////////////////////////////////////////
    View.OnClickListener mGoButtonOnClickListener = v -> {

        // Close the keyboard
        closeKeyboard();

        // Fetch the API key
        loadSolution( getInputTextString(), false );
    };

    //////////////////////////////////////////////////////
    View.OnClickListener mDataSetClickListener = view -> {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The cache manager is initialized again right before the datasets fragment is shown.
        MPDataSetCacheManager.initialize( POCMainActivity.this );

        DatasetsFragment datasetsFragment = DatasetsFragment.newInstance();

        FragmentTransaction trans = fragmentManager.beginTransaction();

        FrameLayout frameLayout = findViewById( R.id.dataset_fragment_container );

        frameLayout.setVisibility( View.VISIBLE );

        // commitAllowingStateLoss lets this run even after state has been saved. The transaction
        // can then be lost if the activity is restored. Back pops it using the "DATASET_FRAGMENT"
        // entry.
        trans.replace( frameLayout.getId(), datasetsFragment )
                .addToBackStack( "DATASET_FRAGMENT" )
                .commitAllowingStateLoss();
    };




    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        // Set the view of this activity
        setContentView( R.layout.activity_poc_main );

        mContext = this;

        // Initialize the dataset cache
        MPDataSetCacheManager.initialize( POCMainActivity.this );

        // Init the view bindings
        setupViewBindings();

        mErrorMessageHandler = new Handler();

        toggleTestModeVisibility();


        // Each switch is given its saved state before its listener is attached, so this initial
        // sync never writes back to preferences.
        mProviderSwitch.setChecked( "mapbox".equals( SharedPrefsHelper.getMapProvider( this ) ) );

        mProviderSwitch.setOnCheckedChangeListener( ( compoundButton, isOn ) -> {

            if ( isOn )
                SharedPrefsHelper.setMapProvider( this, "mapbox" );
            else
                SharedPrefsHelper.setMapProvider( this, "googlemaps" );


        } );

        mBuildingSwitch.setChecked( !"manual".equals( SharedPrefsHelper.getBuildingSelectionMode( this ) ) );

        mBuildingSwitch.setOnCheckedChangeListener( ( compoundButton, isOn ) -> {

            if ( isOn )
                SharedPrefsHelper.setBuildingSelectionMode( this, "automatic" );
            else
                SharedPrefsHelper.setBuildingSelectionMode( this, "manual" );


        } );

        mFloorSwitch.setChecked( !"manual".equals( SharedPrefsHelper.getFloorSelectionMode( this ) ) );

        mFloorSwitch.setOnCheckedChangeListener( ( compoundButton, isOn ) -> {

            if ( isOn )
                SharedPrefsHelper.setFloorSelectionMode( this, "automatic" );
            else
                SharedPrefsHelper.setFloorSelectionMode( this, "manual" );
        } );



        Intent qrCodeIntent = getIntent();

        Uri intentData = qrCodeIntent.getData();


        if ( intentData != null ) {
            // Shows the host text, or "null" when the URI has no host.
            Toast.makeText(POCMainActivity.this, ""+ intentData.getHost(), Toast.LENGTH_SHORT).show();

            if ( intentData.getHost() != null ) {

                SchemeModel schemeModel = QuadaRixUrlSchemeHelper.urlSchemeParser( intentData );

                if ( schemeModel != null )
                    loadSolution( schemeModel.getSolutionId(), false );
            }
        }
    }

    @Override
    protected void onNewIntent( Intent intent ) {

        super.onNewIntent( intent );

        Uri intentData = intent.getData();

        if ( intentData != null ) {
            Toast.makeText(POCMainActivity.this, ""+ intentData.getHost(), Toast.LENGTH_SHORT).show();

            if ( intentData.getHost() != null ) {

                // The new intent is stored so startNextActivity forwards this URI's data rather
                // than the launch intent's.
                setIntent( intent );

                SchemeModel schemeModel = QuadaRixUrlSchemeHelper.urlSchemeParser( intentData );

                if ( schemeModel != null )
                    loadSolution( schemeModel.getSolutionId(), false );
            }
        }
    }


    /**
     * Show the Input and QuickLinks-list views
     */
    private void showInputAndQuickLinks() {
        mInputBoxGroup.setVisibility( View.VISIBLE );
        mQuickLinksRecyclerView.setVisibility( View.VISIBLE );
    }

    /**
     * Set references to the views and bindings
     */
    void setupViewBindings() {

        // closeKeyboard uses this content view's window token.
        mActivityRootView = getWindow().getDecorView().findViewById( android.R.id.content );
        mBackgroundView = findViewById( R.id.poc_activity_main_view_background );

        mInputBoxGroup              = findViewById( R.id.solution_alias_input_box_group );

        mSolutionAliasInputTextLayout         = findViewById( R.id.solution_alias_input_box );
        mSolutionAliasInputText     = findViewById( R.id.solution_alias_input );

        mGoButton                   = findViewById( R.id.poc_go_button );
        mProgressBar                = findViewById( R.id.poc_progressBar );

        mIbDataSets             = findViewById( R.id.ibDataSets );

        mProviderSelectorGroup      = findViewById( R.id.testmode_toggle_group );
        mProviderSwitch             = findViewById( R.id.provider_switch );
        mBuildingSwitch             = findViewById( R.id.building_mode_switch );
        mFloorSwitch                = findViewById( R.id.floor_mode_switch );

        // Attach all listeners
        setListeners();
    }


    /**
     * a wrapper of all setOnListener -calls for the views that require these
     */
    void setListeners() {

        mSolutionAliasInputText.setOnTouchListener( solutionAliasInputTextOnTouchListener );
        mSolutionAliasInputText.addTextChangedListener( mEditTextViewTextWatcher );
        mSolutionAliasInputText.setOnEditorActionListener( mEditTextViewOnEditorActionListener );
        mSolutionAliasInputText.setOnKeyListener( mEditTextOnKeyListener );
        mGoButton.setOnClickListener( mGoButtonOnClickListener );

        // Registered on the background view's observer and removed in removeListeners. This
        // listener drives all keyboard open/close detection.
        mBackgroundView.getViewTreeObserver().addOnPreDrawListener( mOnPreDrawListener );

        mIbDataSets.setOnClickListener( mDataSetClickListener );
    }


    /**
     * a wrapper of all unsetListener -calls for the views that require these
     */
    void removeListeners() {

        mSolutionAliasInputText.setOnTouchListener( null );
        mSolutionAliasInputText.removeTextChangedListener( mEditTextViewTextWatcher );
        mSolutionAliasInputText.setOnEditorActionListener( null );
        mSolutionAliasInputText.setOnKeyListener( null );
        mGoButton.setOnClickListener( null );

        mIbDataSets.setOnClickListener( null );

        mBackgroundView.getViewTreeObserver().removeOnPreDrawListener( mOnPreDrawListener );
    }


    /**
     * Enable/disable the load-solution procedure
     * @param enabled
     */
    void setAsLoading( boolean enabled ) {
        loadingSolution = enabled;
    }

    boolean isLoadingSolution() {
        return loadingSolution;
    }

    /**
     * Toggles the visibility of the test mode toggle group
     */
    void toggleTestModeVisibility() {

        if ( SharedPrefsHelper.getTestMode( this ) )
            mProviderSelectorGroup.setVisibility( View.VISIBLE );
        else
            mProviderSelectorGroup.setVisibility( View.GONE );
    }

    void enableTestMode() {

        SharedPrefsHelper.setTestMode( this, !SharedPrefsHelper.getTestMode( this ) );

        toggleTestModeVisibility();
    }

    /**
     * Load a solution with an API key
     * @param key The key to load
     */
    void loadSolution(String key, boolean isQuickLink) {

        // This guard is only reset on the failure path. On success this activity finishes.
        if ( isLoadingSolution() )
            return;

        // Enable test mode if user types in ".testmode"
        if ( key.toLowerCase( Locale.ROOT ).equals( TEST_MODE )  ) {

            enableTestMode();
            return;
        }
        else if ( key.isEmpty() || !validateAPIKeyStringFormat( key ) ) {

            showTextInputErrorMessage( getString( R.string.wrong_api_key_message ) );
            return;
        }

        setAsLoading( true );
        showLoadingView( true );


        // Check if the API key is a QuadaRix API key, and if valid - then attempt to load the solution.
        // If not able to load a solution with the API key from either a QuadaRix- server or from a
        // cached location (in the case of no internet connection), an error message is shown
        MPApiKeyValidator.checkAPIKeyValidity( key, error -> {

            if ( error == null ) {

                // Initialize the MI SDK
                initializeSdk( key, isQuickLink );

                // Continue to verifying if the Google Play Services are available and if so, start the QuadaRixActivity
                continueToGooglePlayServicesCheck( key );

                // Hide the soft keyboard
                closeKeyboard();
            }
            else if ( error.code == MIError.NETWORK_ERROR && MPDataSetCacheManager.getInstance().getDataSetByID( key ) != null ) {

                Log.d( TAG, "Network error - But we have the dataset cached, so let's try that" );

                initializeSdk( key, isQuickLink );

                // Continue to verifying if the Google Play Services are available and if so, start the QuadaRixActivity
                continueToGooglePlayServicesCheck( key );

                // Hide the soft keyboard
                closeKeyboard();
            }
            else {

                // APIKey does not match any solution on our servers
                showTextInputErrorMessage(getString( R.string.wrong_api_key_message ) );

                // Hide the progress bar, to make sure the Go button is shown
                setAsLoading( false );
                showLoadingView( false );
            }
        } );
    }


    /**
     * Initialize the QuadaRix SDK
     * @param key
     */
    private void initializeSdk( String key, boolean isQuickLink ) {

        FirebaseCrashlytics.getInstance().setCustomKey( "SDK version", MPSDKVersion.getSDKVersion() );

        FirebaseCrashlytics.getInstance().setCustomKey( "Build type", BuildConfig.BUILD_TYPE );

        long loadStartTime = System.currentTimeMillis();


        // In test mode the load receives an explicit empty list. Otherwise the shorter overload is
        // used. Both record the same load time and save the same alias.
        if ( SharedPrefsHelper.getTestMode( this ) ) {
            QuadaRix.load( getApplicationContext(), key, Collections.emptyList(), error -> {

                // Elapsed milliseconds from just before the load call until its callback.
                FirebaseCrashlytics.getInstance().setCustomKey("SDK load time", System.currentTimeMillis() - loadStartTime );

                // Only typed or deep-linked keys are saved, so onResume refills the field with
                // them and never with a quick-link key.
                if ( !isQuickLink )
                    SharedPrefsHelper.setSolutionKeyAlias( POCMainActivity.this, key );
            } );
        }
        else {
            QuadaRix.load( getApplicationContext(), key, error -> {

                FirebaseCrashlytics.getInstance().setCustomKey("SDK load time", System.currentTimeMillis() - loadStartTime );

                if ( !isQuickLink )
                    SharedPrefsHelper.setSolutionKeyAlias( POCMainActivity.this, key );
            } );
        }
    }

    /**
     * From here we make sure we only start the activity if the user has installed Google Play Services.
     */
    void continueToGooglePlayServicesCheck( String key ) {

        // Check if Google Play Services is available
        boolean googlePlayServicesAreAvailable = QuadaRixUtils.CheckGooglePlayServices( this );

        // When the check fails, the loading flag and the spinner are reset, so the user can load again.
        if ( googlePlayServicesAreAvailable ) {

            prepareNextActivity( key );
        }
        else {

            setAsLoading( false );
            showLoadingView( false );
        }
    }


    /**
     * Posts the start of the QuadaRixActivity to the main thread.
     */
    private void prepareNextActivity( String key ) {

        // Posting to the main looper with zero delay runs startNextActivity on the main thread. It
        // runs after the current message completes, whatever thread the validity callback arrived
        // on.
        Handler handler = new Handler( Looper.getMainLooper() );

        Class mainActivityClass = QuadaRixActivity.class;

        Runnable r = () -> {
            startNextActivity( mainActivityClass, key );
        };

        handler.postDelayed( r, 0 );
    }



    /**
     * Starts the next activity. Also, passes on any existing Intent-data which are present.
     * @param nextActivityClass
     */
    void startNextActivity( Class nextActivityClass, String key ) {

        Intent mainActivityIntent = new Intent( this, nextActivityClass );

        // Pass on intent data from the QR code URI-scheme
        if ( getIntent() != null && getIntent().getData() != null ) {
            // Forwards the deep-link URI, including one replaced by onNewIntent through setIntent.
            mainActivityIntent.setData( getIntent().getData() );
        }

        // Set the API key
        mainActivityIntent.setAction( key );

        startActivity( mainActivityIntent );

        // The switch has no transition animation. finish() keeps Back from returning here.
        overridePendingTransition( 0, 0 );

        // Close this activity
        finish();
    }


    /**
     * For toggling the visibility of the progress bar while loading
     * @param show
     */
    void showLoadingView( boolean show ) {

        if ( show ) {
            // Show the loading animation View
            if ( mProgressBar.getVisibility() != View.VISIBLE )
                mProgressBar.setVisibility( View.VISIBLE );

            // Remove the "Go" - text
            mGoButton.setText( "" );
        }
        else {
            // Hide the loading animation View
            mProgressBar.setVisibility( View.INVISIBLE );

            // Show "Go" - text
            mGoButton.setText( getString( R.string.go ) );
        }
    }


    /**
     * Clear the content of the input text field
     */
    void clearEditText() {

        if ( mSolutionAliasInputText != null ) {

            mSolutionAliasInputText.getText().clear();
            mSolutionAliasInputText.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, 0, 0 );
        }

        // This runs even when the field is missing, so the stored alias is always cleared.
        SharedPrefsHelper.clearSolutionKeyAlias( this );
    }


    /**
     * Show an error message in the input box. Hide the message subsequently using a handler.
     * @param message
     */
    void showTextInputErrorMessage( String message ) {

        if ( message != null ) {

            mSolutionAliasInputTextLayout.setError( message );
            // The error clears after 2 s. Each call posts another runnable, so rapid repeats clear
            // at the earliest pending time.
            mErrorMessageHandler.postDelayed( hideErrorMessage, 2000L );
        }
    }


    /**
     * Hide the error message, either right away or after the given delay
     */
    void hideTextInputErrorMessage( long delayInMs ) {

        if ( delayInMs > 0 )
            mErrorMessageHandler.postDelayed( hideErrorMessage, delayInMs );
        else
            mSolutionAliasInputTextLayout.setError( null );
    }


    /**
     * @return the current text string of the input text field
     */
    String getInputTextString() {

        String inputStr = "";

        if ( mSolutionAliasInputText != null )
            inputStr = mSolutionAliasInputText.getText().toString();

        return inputStr;
    }


    /**
     * Set the content of the input field
     * @param str
     * @param moveCursor
     */
    void setInputTextString( String str, boolean moveCursor ) {

        if ( mSolutionAliasInputText != null ) {

            mSolutionAliasInputText.setText( str );

            if ( moveCursor )
                mSolutionAliasInputText.setSelection( str.length() );
        }
    }


    /**
     * Set up the quick links part of this Activity
     */
    void setupQuickLinks() {

        // Init the QuickLinksManager-instance.
        mQuickLinksManager = new QuickLinksManager( this );

        // Get the view bindings for the quick links listview
        setupQuickLinksViewBindings();

        // Set up the quick links listview using the data in QuickLinksManager
        setupQuickLinksUI();
    }


    /**
     * Get the view bindings for the quick links listview
     */
    void setupQuickLinksViewBindings() {

        // Get the RecyclerView for the quick links view
        mQuickLinksRecyclerView = findViewById(R.id.poc_quick_links_list);
    }


    /**
     * Set up the quick links draw area in the view of the MainActivity-views
     */
    void setupQuickLinksUI() {

        showQuickLinksList( true );

        // Fixed size for performance
        mQuickLinksRecyclerView.setHasFixedSize( true );

        GridLayoutManager layoutManager = new GridLayoutManager( this, QUICK_LINKS_GRIDVIEW_COLUMN_COUNT );

        layoutManager.setSmoothScrollbarEnabled( false );

        // Auto-measure lets the grid size itself to its content when the RecyclerView's height is
        // wrap_content.
        if ( !layoutManager.isAutoMeasureEnabled() )
            layoutManager.setAutoMeasureEnabled( true );

        mQuickLinksRecyclerView.setLayoutManager( layoutManager );

        updateQuickLinksUI();
    }


    void updateQuickLinksUI() {

        PoCQuickLink[] solutionButtonsInfo = mQuickLinksManager.getQuickLinksList();

        // A null list from the manager hides the grid instead of attaching an empty adapter.
        if ( solutionButtonsInfo != null ) {

            // Each PoCQuickLink becomes one grid cell, with QUICK_LINKS_GRIDVIEW_COLUMN_COUNT
            // cells per row.
            List<QuickLinkItem> solutionItemsList = new ArrayList<QuickLinkItem>( solutionButtonsInfo.length );

            for ( PoCQuickLink pocQuickLink : solutionButtonsInfo ) {

                solutionItemsList.add( new QuickLinkItem( pocQuickLink.name, pocQuickLink.apiKey, pocQuickLink.iconResId, pocQuickLink.iconBitmap ) );
            }

            // Set up the adapter
            mQuickLinksRecyclerViewAdapter = new QuickLinksListAdapter( solutionItemsList );
            mQuickLinksRecyclerView.setAdapter( mQuickLinksRecyclerViewAdapter );

            mQuickLinksRecyclerViewAdapter.setItemClickListener( quickLinksItemClickedListener );
        }
        else {
            showQuickLinksList( false );
        }
    }


    /**
     * Control the visibility of the Recyclerview holding the list of quicklinks
     * @param show
     */
    void showQuickLinksList( boolean show ) {

        if ( mQuickLinksRecyclerView != null )
            mQuickLinksRecyclerView.setVisibility( show ? View.VISIBLE : View.GONE );
    }


    /**
     * Hide the keyboard
     */
    void closeKeyboard() {

        if ( mContext != null ) {

            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            if ( imm != null ) {

                // Flags 0 hides the keyboard unconditionally, whether it was opened implicitly or
                // explicitly.
                imm.hideSoftInputFromWindow( mActivityRootView.getWindowToken(), 0 );
            }
        }
    }


    /**
     * Action to take when the keyboard is shown
     */
    void onKeyboardOpened() {

        showQuickLinksList( false );
        setEditBoxLayoutConstraint( false );
    }


    /**
     * Action to take when the keyboard is closed
     */
    void onKeyboardClosed() {

        showQuickLinksList( true );
        setEditBoxLayoutConstraint( true );
    }


    /**
     * Sets the vertical bias of the input box group in its ConstraintLayout. initEditBoxLayoutConstraintValues()
     * must be called before any attempt to call this method.
     *
     * @param useIdleBias true to use the bias from the layout file, false to center the input box vertically
     */
    void setEditBoxLayoutConstraint( boolean useIdleBias ) {

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mInputBoxGroup.getLayoutParams();
        // While the keyboard is open the box is centered. On close it goes back to the bias
        // captured in initEditBoxLayoutConstraintValues.
        layoutParams.verticalBias = ( useIdleBias ) ? editTextBoxIdleConstraintBias : 0.5f;
        mInputBoxGroup.setLayoutParams( layoutParams );
    }


    /**
     * Stores the vertical bias of the input box group as set in the layout file, so it can be
     * restored later by setEditBoxLayoutConstraint().
     */
    void initEditBoxLayoutConstraintValues() {

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mInputBoxGroup.getLayoutParams();

        editTextBoxIdleConstraintBias = layoutParams.verticalBias;
    }


    @Override
    protected void onResume() {

        super.onResume();

        // This must run before any keyboard callback changes the bias. Otherwise the captured idle
        // value would already be 0.5.
        initEditBoxLayoutConstraintValues();

        setupQuickLinks();

        // Converts the dp threshold to pixels, truncating the fraction. For example, 80 dp at
        // density 2.75 gives 220 px, and at density 3.0 gives 240 px.
        keyboardUpThresholdYDiff = (int)(BACKGROUND_IMAGE_PIVOT_Y_MIN_THRESHOLD_IN_DP * getResources().getDisplayMetrics().density );

        showInputAndQuickLinks();

        // Restore the last loaded API key (if any) from the SharedPreferences
        String lastLoadedKey = SharedPrefsHelper.getSolutionKeyAlias( this );

        // Setting the text fires the watcher, which shows the clear icon and enables Go.
        // moveCursor puts the caret at the end.
        if ( lastLoadedKey != null )
            setInputTextString( lastLoadedKey, true );
    }

    ///////////////////////////////////////////////////////////////////////
    // Cleanup
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // References are dropped so the destroyed activity no longer holds the manager, the
        // adapter or the list.
        if ( mQuickLinksManager != null )
            mQuickLinksManager = null;

        if ( mQuickLinksRecyclerViewAdapter != null ) {

            mQuickLinksRecyclerViewAdapter.setItemClickListener( null );
            mQuickLinksRecyclerViewAdapter = null;
        }

        if ( mQuickLinksRecyclerView != null )
            mQuickLinksRecyclerView = null;

        // A non-null root view means setupViewBindings ran, so the listeners exist and can be
        // removed.
        if ( mActivityRootView != null )
            removeListeners();
    }
}
