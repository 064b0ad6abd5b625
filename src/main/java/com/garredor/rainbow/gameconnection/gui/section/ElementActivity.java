/*
 * Displays one RB_Element once its data arrives: the title, image and HTML description are filled
 * in. One button is revealed for each kind of related data the element has, and optional
 * text-to-speech of the description is offered. Pressing a relation button opens an animated list
 * with a cached adapter for that type and slides an arrow beneath the button. Pressing the same
 * button again closes the list, while pressing a different one collapses the list and then reopens
 * it. m_CurrentRelationList records which list is open, and the existence of _textToSpeech alone
 * means reading is in progress. A spinner dialog covers each download until it ends in success,
 * failure or unchanged data.
 */
package com.garredor.rainbow.gameconnection.gui.section;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteActivity;
import com.garredor.rainbow.gameconnection.gui.animations.CustomScaleAnimation;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_WebView;
import com.garredor.rainbow.gameconnection.gui.customViews.cells.CommentRelationListAdapter;
import com.garredor.rainbow.gameconnection.gui.customViews.cells.ContactRelationListAdapter;
import com.garredor.rainbow.gameconnection.gui.customViews.cells.ElementRelationListAdapter;
import com.garredor.rainbow.gameconnection.gui.customViews.cells.LocationRelationListAdapter;
import com.garredor.rainbow.gameconnection.gui.customViews.cells.OccurenceRelationListAdapter;
import com.garredor.rainbow.gameconnection.gui.customViews.cells.UserActionRelationListAdapter;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;

public class ElementActivity extends AbstractRemoteActivity {

    /**
     * Key of a boolean Intent extra read in displayLoadedData; it counts as false when absent.
     */
    public static final String TTS_ON_START = "TTS_ON_START";
    private static final long LIST_ANIMATION_DURATION = 500;
    private static final int ARROW_ANIM_DURATION = 500;
    /**
     * Adapters are built lazily, one per relation type, and kept for the life of the activity.
     */
    private TreeMap<RelationListType, ElementRelationListAdapter> m_adapterCache = new TreeMap<RelationListType, ElementRelationListAdapter>();
    private RB_Element m_Element;
    /**
     * The relation list that is open or opening; RelationListTypeNone means collapsed. During a
     * restart it keeps the old type until the collapse ends.
     */
    private RelationListType m_CurrentRelationList = RelationListType.RelationListTypeNone;
    /**
     * Row count of the adapter last passed to resizeAndAnimateView; it is multiplied by the row
     * height to get the open height.
     */
    private float m_numberOfDisplayedTableRow;
    private RB_WebView ui_webView;
    private LinearLayout ui_elementRelationButtonGroup;
    private ImageView ui_arrow;
    private ListView ui_listView;
    private ImageView ui_playPauseButton;
    private TextToSpeech _textToSpeech;
    /**
     * Utterance ids still queued, in speaking order; null whenever no reading is in progress.
     */
    private LinkedList<Object> _textReadList;
    /**
     * Main-thread handler created with each speech engine, so that stop requests from the engine's
     * callback thread run on the UI thread.
     */
    private Handler _handler;
    /**
     * Created on the first download start and reused for later downloads.
     */
    private ProgressDialog ui_Loadindicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ui_elementRelationButtonGroup = (LinearLayout) findViewById(R.id.element_activity_frame_button);
        ui_arrow = (ImageView) findViewById(R.id.element_activity_relation_type_selector);
        ui_webView = (RB_WebView) findViewById(R.id.element_activity_webview);
        ui_listView = (ListView) findViewById(R.id.element_activity_relation_list);
        ui_playPauseButton = (ImageView) findViewById(R.id.play_pause_button);
    }

    @Override
    public void appSettingsUpdated(SettingsManager _sm, AppSettings _settings) {
        super.appSettingsUpdated(_sm, _settings);

        // One setting tints both the button strip background and the play/pause icon.
        int elemColor = _settings.getElementsColor();
        ui_elementRelationButtonGroup.setBackgroundColor(elemColor);
        ui_playPauseButton.setColorFilter(elemColor);
    }


    @Override
    protected void displayLoadedData(RB_Data loadedData, RB_DataRequest _request) {
        // Data of any other type leaves m_Element unchanged, so a previously loaded element is
        // displayed again.
        if (loadedData instanceof RB_Element)
            m_Element = (RB_Element) loadedData;

        if (m_Element != null) {
            AsynchronousImageView mainImg = (AsynchronousImageView) findViewById(R.id.element_activity_main_img);
            mainImg.loadImageFromURLString(m_Element.getImageURLOrDefaultIfNotFound());
            mainImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            TextView titleView = (TextView) findViewById(R.id.element_activity_title);
            titleView.setText(m_Element.getTitle());
            // With this extra set, reading starts as soon as data arrives, before the buttons and
            // web view are filled; data arriving again while reading keeps the running engine.
            if (getIntent().getBooleanExtra(TTS_ON_START, false) && !isReadingText()) {
                startReadingText();
            }
            createButton();
            ui_webView.loadHTML(m_Element.getDescription());

            // INVISIBLE rather than GONE keeps the button's space in the layout when voice reading
            // is not offered.
            if (m_Element.hasVoiceReaderOption())
                ui_playPauseButton.setVisibility(View.VISIBLE);
            else
                ui_playPauseButton.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Reveals one image button per kind of relation the element has and counts them; this method
     * only ever makes buttons visible, it never hides them again.
     */
    private void createButton() {
        int nbButton = 0;
        boolean showOccurencesAutomatically = false;
        if (m_Element.hasOccurence()) {
            ImageView imgButton = (ImageView) findViewById(R.id.element_activity_button_schedule);
            imgButton.setVisibility(View.VISIBLE);
            // The schedule list opens on its own only when no list is open yet.
            if (m_CurrentRelationList == RelationListType.RelationListTypeNone)
                showOccurencesAutomatically = true;
            nbButton++;
        }
        if (m_Element.hasContact()) {
            ImageView imgButton = (ImageView) findViewById(R.id.element_activity_button_contact);
            imgButton.setVisibility(View.VISIBLE);
            nbButton++;
        }
        // The map button appears for the element's own GPS location, or for locations among its
        // occurrences while the element is not over.
        if (m_Element.hasGPSLocation() || (!m_Element.isOver() && m_Element.hasGPSLocationWithinOccurences())) {
            ImageView imgButton = (ImageView) findViewById(R.id.element_activity_button_map);
            imgButton.setVisibility(View.VISIBLE);
            nbButton++;
        }
        if (m_Element.canBeShared()) {
            ImageView imgButton = (ImageView) findViewById(R.id.element_activity_button_action);
            imgButton.setVisibility(View.VISIBLE);
            nbButton++;
        }
        if (m_Element.hasCommentOption()) {
            ImageView imgButton = (ImageView) findViewById(R.id.element_activity_button_comments);
            imgButton.setVisibility(View.VISIBLE);
            nbButton++;
        }

        // With GONE, an empty button strip takes no space.
        if (nbButton == 0)
            ui_elementRelationButtonGroup.setVisibility(View.GONE);
        else
            ui_elementRelationButtonGroup.setVisibility(View.VISIBLE);

        if (showOccurencesAutomatically) {
            final Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    // The state is checked again after the delay, so a list the user opened in the
                    // meantime is not replaced.
                    if (m_CurrentRelationList == RelationListType.RelationListTypeNone)
                        showListView(findViewById(R.id.element_activity_button_schedule));
                }
            };
            // Delays the automatic opening by 500 ms.
            handler.postDelayed(r, 500);
        }
    }

    private void moveArrowToButton(View button) {
        ui_arrow.setVisibility(View.VISIBLE);
        ui_arrow.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers the arrow under the button; for example, a button at left 100 with width 80 and
        // an arrow 20 wide gives 100 + 40 - 10 = 130.
        final int newArrowX = button.getLeft() + (button.getWidth() / 2) - (ui_arrow.getMeasuredWidth() / 2);
        int deltaX = newArrowX - ui_arrow.getLeft();
        // The translation is relative to the arrow's current left edge and only moves its drawing.
        TranslateAnimation rowTranslation = new TranslateAnimation(0f, deltaX, 0f, 0f);
        rowTranslation.setDuration(ARROW_ANIM_DURATION);
        rowTranslation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((LinearLayout.LayoutParams) ui_arrow.getLayoutParams()).leftMargin = newArrowX;
                ui_arrow.requestLayout();
            }
        });
        ui_arrow.startAnimation(rowTranslation);
    }

    private void displayElementsRelationsOfType(RelationListType listType) {
        // Asking for the list already shown does nothing.
        if (m_CurrentRelationList != listType) {
            TableAnimation animType = TableAnimation.TableAnimationNone;
            if (m_CurrentRelationList == RelationListType.RelationListTypeNone) { // not displayed
                // With no list open, the list expands straight to its full height.
                animType = TableAnimation.TableAnimationShow;
            } else if (m_CurrentRelationList != listType) {
                // With another list open, it collapses first, and the animation end listener then
                // calls this method again with the state reset to None, which takes the Show
                // branch.
                animType = TableAnimation.TableAnimationRestart;
            }
            if (animType != TableAnimation.TableAnimationNone) {
                resizeAndAnimateView(animType, listType);
                if (animType == TableAnimation.TableAnimationShow) {
                    // The type and adapter switch only when showing. On a restart the old adapter
                    // stays visible while it collapses.
                    m_CurrentRelationList = listType;
                    ui_listView.setAdapter(getRelationAdapter(m_CurrentRelationList));
                }
            }
        }
    }

    private ElementRelationListAdapter getRelationAdapter(final RelationListType listType) {

        ElementRelationListAdapter adapter = m_adapterCache.get(listType);
        // On a cache miss the adapter is built for m_Element; for RelationListTypeNone the null
        // result is cached as well.
        if (adapter == null) {
            switch (listType) {
                case RelationListTypeDate:
                    adapter = new OccurenceRelationListAdapter(m_Element, this);
                    break;
                case RelationListTypeContact:
                    adapter = new ContactRelationListAdapter(m_Element, this);
                    break;
                case RelationListTypeLocation:
                    adapter = new LocationRelationListAdapter(m_Element, this);
                    break;
                case RelationListTypeActions:
                    adapter = new UserActionRelationListAdapter(m_Element, this);
                    break;
                case RelationListTypeComment:
                    adapter = new CommentRelationListAdapter(m_Element, this);
                    break;
                case RelationListTypeNone:
                    break;
            }
            m_adapterCache.put(listType, adapter);
        }
        return adapter;
    }

    private void resizeAndAnimateView(final TableAnimation animType, final RelationListType listType) {
        float newTableHeight = 0;
        // The row count comes from the listType adapter even when collapsing, where it is not used
        // for the height.
        m_numberOfDisplayedTableRow = getRelationAdapter(listType).getCount();
        switch (animType) {
            case TableAnimationNone:
                newTableHeight = 0;
                break;
            case TableAnimationRestart:
                newTableHeight = 0;
                break;
            case TableAnimationShow:
                // Open height in dip is row height times row count, with any fraction dropped; for
                // example, 3 rows of 60 give 180 dip, which is then converted to pixels.
                newTableHeight = (int) (getRelationAdapter(listType).getRowHeight() * m_numberOfDisplayedTableRow);
                break;
        }


        CustomScaleAnimation listAnimation = new CustomScaleAnimation(ui_listView,
                ui_listView.getWidth(),
                (Tools.getPixelsFromDip(newTableHeight, this))
        );

        listAnimation.setDuration(LIST_ANIMATION_DURATION);
        // Keeps the list at its final animated size after the animation ends.
        listAnimation.setFillAfter(true);

        listAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only a restart chains: resetting to None first makes the recursive call treat
                // the new type as a fresh Show.
                if (animType == TableAnimation.TableAnimationRestart) {
                    m_CurrentRelationList = RelationListType.RelationListTypeNone;
                    displayElementsRelationsOfType(listType);
                }
            }
        });
        ui_listView.startAnimation(listAnimation);
    }

    /**
     * Maps the pressed button's id to a relation type; an unknown id leaves the type at None and
     * nothing happens. The delayed runnable in createButton also calls this method for the
     * schedule button.
     */
    public void showListView(View v) {
        RelationListType butonType = RelationListType.RelationListTypeNone;
        switch (v.getId()) {
            case R.id.element_activity_button_schedule:
                butonType = RelationListType.RelationListTypeDate;
                break;
            case R.id.element_activity_button_contact:
                butonType = RelationListType.RelationListTypeContact;
                break;
            case R.id.element_activity_button_map:
                butonType = RelationListType.RelationListTypeLocation;
                break;
            case R.id.element_activity_button_action:
                butonType = RelationListType.RelationListTypeActions;
                break;
            case R.id.element_activity_button_comments:
                butonType = RelationListType.RelationListTypeComment;
                break;
        }

        if (butonType != RelationListType.RelationListTypeNone) {
            if (m_CurrentRelationList == butonType) {
                // Pressing the button of the open list closes it.
                hideElementsRelationsOfType(butonType);
            } else {
                displayElementsRelationsOfType(butonType);

                // The arrow moves even when the list is restarting from another type.
                moveArrowToButton(v);

            }
        }
    }

    private void hideElementsRelationsOfType(RelationListType relationType) {
        if (m_CurrentRelationList == relationType) {
            // The None animation collapses the list to zero height. The state is cleared at once,
            // so the next press of any button takes the Show path.
            resizeAndAnimateView(TableAnimation.TableAnimationNone, relationType);
            ui_arrow.setVisibility(View.INVISIBLE);
            m_CurrentRelationList = RelationListType.RelationListTypeNone;
        }
    }

    @Override
    protected int getXMLresourceID() {
        return R.layout.element_layout;
    }

    @Override
    protected int getXMLmainLayoutID() {
        return R.id.element_activity_layout;
    }

    @Override
    public void downloadHasStartedForRequest(RB_DataRequest dataRequest) {
        super.downloadHasStartedForRequest(dataRequest);
        // The spinner appears on every download start and is dismissed by each of the three ending
        // callbacks below.
        startLoadIndicator();
    }

    private void startLoadIndicator() {
        if (ui_Loadindicator == null) {
            ui_Loadindicator = new ProgressDialog(this);
            ui_Loadindicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The message text is shown exactly as written.
            ui_Loadindicator.setMessage("Chargement");
        }
        ui_Loadindicator.show();
    }

    @Override
    public void downloadHasSucceeded(RB_Data receivedData, RB_DataRequest dataRequest) {
        super.downloadHasSucceeded(receivedData, dataRequest);
        stopLoadIndicator();

    }

    @Override
    public void downloadHasFailedWithMessage(String errMsg, RB_DataRequest dataRequest) {
        super.downloadHasFailedWithMessage(errMsg, dataRequest);
        stopLoadIndicator();


    }

    private void stopLoadIndicator() {
        // Nothing to dismiss if no download has started yet.
        if (ui_Loadindicator != null)
            ui_Loadindicator.dismiss();
    }

    @Override
    public void downloadedDataIsTheSameAsCachedOne(RB_Data receivedData, RB_DataRequest dataRequest) {
        super.downloadedDataIsTheSameAsCachedOne(receivedData, dataRequest);
        stopLoadIndicator();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Speech is stopped, not paused, when the activity leaves the foreground; onResume does
        // not restart it.
        Tools.pauseWebView(ui_webView);
        if (isReadingText())
            stopReadingText();

    }

    private boolean isReadingText() {
        // True from the moment startReadingText runs, before the engine has finished initializing.
        return _textToSpeech != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tools.resumeWebView(ui_webView);
    }

    public void textToSpeechButtonPressed(View button) {
        if (isReadingText()) {
            stopReadingText();
        } else {
            startReadingText();
        }

    }

    /**
     * The icon follows isReadingText: a stop icon while an engine exists, a play icon otherwise.
     */
    private void updatePlayPauseButton() {
        if (isReadingText())
            ui_playPauseButton.setImageResource(R.drawable.tts_stop);
        else
            ui_playPauseButton.setImageResource(R.drawable.tts_play);
    }

    private void startReadingText() {
        // The description is queued only in onInit, once the engine is ready, and the init status
        // is not checked. Any exception while queuing is caught and printed, so the speech queued
        // so far still plays.
        _textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                try {
                    // Html.fromHtml strips the markup so only the plain text is spoken.
                    String text = Html.fromHtml(m_Element.getDescription()).toString();
                    int textSize = text.length();
                    int readCount = 0;
                    // An empty description queues nothing, so no completion callback arrives and
                    // reading ends only through the button or onPause.
                    if (textSize > 0) {
                        _textReadList = new LinkedList<Object>();
                        do {
                            String textToRead;
                            // Text over 4000 characters is cut at the first space at or after
                            // index 3500. For example, 9000 characters with spaces at 3600 and
                            // then 3550 in the rest give chunks of 3600 and 3550, and the last
                            // 1850 are queued whole.
                            if (textSize > 4000) {
                                textToRead = text.substring(0, text.indexOf(' ', 3500));
                                textSize -= textToRead.length();
                                text = text.substring(textToRead.length());
                            } else {
                                textToRead = text;
                                textSize = 0;
                            }
                            // Ids run description0, description1 and so on, unique within one
                            // reading, and match the entries removed in onDone.
                            String textId = "description" + readCount;
                            _textReadList.add(textId);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Bundle params = new Bundle();
                                params.putString("utteranceId", textId);
                                // QUEUE_ADD appends each chunk so the chunks are spoken in order
                                // after one another.
                                _textToSpeech.speak(textToRead,
                                        TextToSpeech.QUEUE_ADD,
                                        params,
                                        textId);
                            } else {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("utteranceId", textId);
                                _textToSpeech.speak(textToRead, TextToSpeech.QUEUE_ADD, map);
                            }

                            readCount++;
                        } while (textSize > 0);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The progress listener is attached right after construction, before initialization. Below
        // this API level there is none, so reading then ends only through the button or onPause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            _handler = new Handler();
            _textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                private void scheduleReadStop() {
                    // when sending speak to speechengine list, there is a listener per task
                    // when the last task is ended, just schedule the end of speech to the main thread
                    // because  the calling thread is not the main thread
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // stopReadingText also clears the handler and the list, so this runs
                            // once on the main thread after the final chunk or an error.
                            stopReadingText();
                        }
                    });
                }

                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    // Chunks finish in queue order, so the head of the list is the one just
                    // spoken. An empty list means the whole description has been read.
                    _textReadList.pollFirst();
                    if (_textReadList.isEmpty()) {
                        scheduleReadStop();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    // Any error on a single chunk ends the whole reading.
                    scheduleReadStop();

                }
            });
        }
        updatePlayPauseButton();
    }

    private void stopReadingText() {
        if (_textToSpeech != null) {
            // Drops any speech still queued.
            _textToSpeech.stop();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // The listener is detached before shutdown so that late callbacks do not reach
                // this activity.
                _textToSpeech.setOnUtteranceProgressListener(null);
            }
            _textToSpeech.shutdown();
            // Clearing the engine reference is what makes isReadingText false. When no engine
            // exists, only the icon is refreshed.
            _textReadList = null;
            _textToSpeech = null;
            _handler=null;
        }
        updatePlayPauseButton();
    }


    /**
     * None means no list; each other value matches exactly one relation button in showListView.
     */
    private enum RelationListType {
        RelationListTypeNone, RelationListTypeDate,
        RelationListTypeContact, RelationListTypeLocation,
        RelationListTypeActions, RelationListTypeComment
    }

    /**
     * Show expands to full height, Restart collapses and then reopens with the new type, and None
     * only collapses.
     */
    private enum TableAnimation {
        TableAnimationShow, TableAnimationRestart, TableAnimationNone
    }
}
