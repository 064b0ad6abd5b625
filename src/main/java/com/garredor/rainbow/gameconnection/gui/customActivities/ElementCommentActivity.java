/*
 * Shows the comments of one element, reloads them every thirty seconds, and lets a signed-in user
 * post new ones. The element comes from the saved state or from the starting intent's extras, and
 * each reload asks that element to download its comment list, passing this activity. The loaded
 * list is drawn by the adapter methods below and scrolled to its last entry. The user check picks
 * between a register button and the comment field. The register button opens a connection screen
 * whose result starts a new check. A successful post reloads the list and clears the field.
 */
package com.garredor.rainbow.gameconnection.gui.customActivities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserCreationDelegate;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteListActivity;
import com.garredor.rainbow.gameconnection.gui.UserManagement.UserConnectActivity;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_Button;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataCommentList;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataUploadResult;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;
import com.garredor.rainbow.gameconnection.model.retriever.RB_UploadHandlerDelegate;
import com.garredor.rainbow.gameconnection.model.retriever.RB_UploadRequest;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class ElementCommentActivity extends AbstractRemoteListActivity implements
		UserCreationDelegate,
		RB_UploadHandlerDelegate,
		UserManager.UserManagerProtocol,
		DataObjectObserver
		{
	
	/**
	 * Timer periods are in milliseconds, so the first automatic reload comes 30 seconds after
	 * creation and the next ones every 30 seconds after that.
	 */
	private static final long REFRESH_INTERVAL = 30000;
	/**
	 * Request code for the connection screen; onActivityResult uses it to know when to check the
	 * current user again.
	 */
	private static final int REGISTER_USER_DIALOG = 10;
	
	private RB_Element _element;
	private SimpleDateFormat _dateFormatter;
	private Timer _timer;
	
	private EditText _commentTextEdit;
	private RB_Button _commentSendButton;
	
	/**
	 * Bundle key for the element, read from the intent extras or the saved state and written again
	 * in onSaveInstanceState.
	 */
	public static final String kELEMENT_KEY = "ELEMENT";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		_dateFormatter = new SimpleDateFormat(getString(R.string.comment_date_format));
		
		// Set a timer to auto-update the list of comments
		_timer = new Timer("RefreshTimer");
		// TimerTask runs on the timer's own background thread; posting to the list view moves the
		// reload onto the UI thread, where the views may be touched.
		_timer.scheduleAtFixedRate(new TimerTask() 
		{
		    @Override
		    public void run() 
		    {
		        _listView.post(new Runnable() {
		            public void run() {
		                refreshCommentList();
		            }
		        });
		    }
		},REFRESH_INTERVAL,REFRESH_INTERVAL);
		
		// Get previously recorded state (depending if the state was restored or not)
		if(savedInstanceState == null)
		{
			Intent receivedIntent = getIntent();
			savedInstanceState = receivedIntent.getExtras();
		}
		if(savedInstanceState != null)
		{
			_element = (RB_Element) savedInstanceState.get(ElementCommentActivity.kELEMENT_KEY);
		}
		
		// Loads at once, because the timer waits a full interval before its first run; the user
		// check that follows answers through the UserManagerProtocol callbacks at the end of the
		// class.
		this.refreshCommentList();
		
		// Check whether a current user is available :
		UserManager.Get(this).checkCurrentUser(this);
		
		// Request focus for the list of comments :
		this._listView.requestFocus();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The timer thread would otherwise keep this activity and its refreshes going.
		_timer.cancel();
	}

	@Override
	protected int getXMLresourceID() 
	{
		return R.layout.element_comment_activity;
	}

	/**
	 * Left empty so that tapping a comment row has no effect.
	 */
	@Override
	protected void onItemClicked(AdapterView<?> parent, View clickedView,int position, long id) 
	{
		// Prevent clicks on comment
	}

	@Override
	protected boolean shouldDisplayDivider() 
	{
		return true;
	}

	@Override
	protected boolean supportSearchFeature() 
	{
		return false;
	}

	// Here, we want to auto-scroll the list to the end after loading :
	@Override
	protected void displayLoadedData(RB_Data loadedData,RB_DataRequest dataRequest)
	{
		super.displayLoadedData(loadedData, dataRequest);
		
		// Selects the last position, so the list shows the newest entry; with 12 comments it
		// selects position 11.
		this._listView.setSelection(this.m_ListData.getCount()-1);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// LIST VIEW ADAPTER
	////////////////////////////////////////////////////////////////////////////
	@Override
	public int getItemViewType(int position) 
	{
		// Returns 1 when the signed-in user's id equals the commenter id at this position,
		// ignoring case, otherwise 0; getView uses it to pick the row layout.
		RB_DataCommentList commentList = (RB_DataCommentList) m_ListData;

		if(UserManager.getCurrentUser(this)!=null && UserManager.getCurrentUser(this).getIdAsString().equalsIgnoreCase(commentList.getCommenterIdAtIndex(position)))
			return 1;//current user case
		else
			return 0;//normal case
	}

	@Override
	public int getViewTypeCount() 
	{
		// Two row types exist only while a user is signed in, which matches getItemViewType, since
		// it can return 1 only when a current user exists.
		if(UserManager.getCurrentUser(this) != null)
			return 2;
		else
			return 1;
	}
	
	//Holds the views of a comment cell :
	private class CommentViewHolder
	{
		TextView posterNameTF;
		TextView textTF;
		TextView dateTF;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CommentViewHolder holder;
		
		// A new row is inflated in the layout of its view type; a recycled row keeps the holder
		// from its tag, since ListView only hands back rows of the same view type.
		if (convertView == null) 
		{
			holder = new CommentViewHolder();
			
			if(getItemViewType(position) == 1)//CurrentUser case
			{
				convertView = _inflater.inflate(R.layout.comment_cell_current_user, null);
			}
			else
			{
				convertView = _inflater.inflate(R.layout.comment_cell, null);
			}
			
			//CASE 1 : DEFAULT
			{
				holder.posterNameTF = (TextView) convertView.findViewById(R.id.comment_poster_name);
				holder.textTF = (TextView) convertView.findViewById(R.id.comment_text);
				holder.dateTF = (TextView) convertView.findViewById(R.id.comment_date);
				
				convertView.setTag(holder);
			}
		
		}
		else
			holder = (CommentViewHolder) convertView.getTag();
			
		// The loaded data is cast to a comment list, as in getItemViewType.
		RB_DataCommentList commentList = (RB_DataCommentList) m_ListData;
		
		holder.textTF.setText(commentList.getCommentTextAtIndex(position));
		// The date is formatted with the pattern from the comment_date_format string, parsed once
		// in onCreate.
		holder.dateTF.setText(_dateFormatter.format(commentList.getCommentDateAtIndex(position)));
		holder.posterNameTF.setText(commentList.getCommenterNameAtIndex(position));
		
		//set poster name color :
		if(commentList.isCommentFromAdminAtIndex(position))
		{
			// Admin comments get an opaque red poster name (ARGB 0xFFFF0000); all others use the
			// elements color of the current settings.
			holder.posterNameTF.setTextColor(0xFFFF0000);
		}
		else
		{
			holder.posterNameTF.setTextColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
		}

		return convertView;
	}

	
	////////////////////////////////////////////////////////////////////////////
	// USER CREATION
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void failedCreatingUser(String login, String errorMessage) 
	{
		// Shows the server's error text in a long toast; the register button stays visible.
		Toast.makeText(this, "Erreur : "+errorMessage , Toast.LENGTH_LONG).show();
	}

	@Override
	public void successfulyCreatedUserNamed(String login, String idCreated) 
	{
		// Once the user exists, the comment field replaces the register button.
		Toast.makeText(this, "Utilisateur créé", Toast.LENGTH_SHORT).show();
		this.displayCommentTextEdit();
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// UPLOAD HANDLER DELEGATE
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public void uploadHasFailedWithMessage(String errorMessage,RB_UploadRequest uploadRequest) 
	{
		// The text in the field is kept on failure, so the same comment can be sent again.
		Toast.makeText(this, "Erreur : "+errorMessage , Toast.LENGTH_LONG).show();
	}

	@Override
	public void uploadHasSucceeded(RB_DataUploadResult receivedData,RB_UploadRequest uploadRequest) 
	{
		// refresh the comment list :
		refreshCommentList();
		
		// reset the text edit :
		this._commentTextEdit.setText("");
		
		// display the extra message if there is one :
		String extraMsg = receivedData.getExtraMessage();
		// The extra message is shown only when it is neither null nor empty.
		if(extraMsg != null && extraMsg.length()>0)
		{
			Toast.makeText(this, extraMsg , Toast.LENGTH_LONG).show();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// REST OF THE CODE
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Stores the element so that onCreate can read it back from savedInstanceState when the
		// activity is recreated.
		super.onSaveInstanceState(outState);
		
		//Save some info on the Bundle, to be able to display a view the next time
		//this activity is launched
		outState.putSerializable(ElementCommentActivity.kELEMENT_KEY, _element);
	}

	/**
	 * Shows only the register button and hides the comment field and send button.
	 */
	private void displayRegisterButton()
	{
		findViewById(R.id.comment_register_button).setVisibility(View.VISIBLE);
		
		findViewById(R.id.comment_text_edit).setVisibility(View.GONE);
		findViewById(R.id.comment_send_button).setVisibility(View.GONE);
	}
	
	private void displayCommentTextEdit()
	{
		findViewById(R.id.comment_register_button).setVisibility(View.GONE);
		
		// The view lookups and the text watcher are set up once, on the first display; later calls
		// only change visibility.
		if(_commentTextEdit == null)
		{
			_commentSendButton = (RB_Button) findViewById(R.id.comment_send_button);
			_commentTextEdit = (EditText) findViewById(R.id.comment_text_edit);
			_commentTextEdit.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void beforeTextChanged(CharSequence text, int start,int count, int after) 
				{

				}

				@Override
				public void onTextChanged(CharSequence text, int start,int before, int count) 
				{

				}

				@Override
				public void afterTextChanged(Editable comment) 
				{
					// Enables sending only while the field holds text: typing "a" enables the
					// button, deleting it again disables it.
					_commentSendButton.setEnabled(comment.length()>0);
				}
				
			});
		}
		_commentTextEdit.setVisibility(View.VISIBLE);
		_commentSendButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected boolean needsData() 
	{
		return false;
	}
	
	private void refreshCommentList()
	{
		// Without an element there is nothing to download.
		if(_element != null)
		{
			_element.downloadCommentList(this);
		}
	}

	public void sendCommentButtonPressed(View sendButton)
	{
		Editable commentText = _commentTextEdit.getText();
		// Only non-empty text is sent; the send button is shown only after a valid user is found,
		// and the user id is read with no null check.
		if(commentText != null)
		{
			String comment = commentText.toString();
			if(comment.length() > 0)
			{
				_element.sendComment(comment, UserManager.getCurrentUser(this).getIdAsString(), this);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the connection screen, whatever its result code, leads to a new user
		// check, which picks the register button or the comment field.
		if(requestCode == REGISTER_USER_DIALOG)
		{
			UserManager.Get(this).checkCurrentUser(this);
		}
	}

	public void registerButtonPressed(View registerButton)
	{
        // Opens the connection screen with no transition animation and waits for its result under
        // REGISTER_USER_DIALOG.
        Intent intent = new Intent(this, UserConnectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, REGISTER_USER_DIALOG);
	}

	@Override
	public void validUserWasFound(User currentUser) 
	{
		// A valid user may comment, so the comment field is shown.
		this.displayCommentTextEdit();
	}

	@Override
	public void validUserWasFoundButMissingPassword(User possibleUser) 
	{
		// A user with a missing password is handled like no user and gets the register button.
		this.noUserWasFound();
	}

	@Override
	public void pendingUserWasFound(User possibleUser) 
	{
		// A pending user also gets the register button.
		this.noUserWasFound();
	}

	@Override
	public void noUserWasFound() 
	{
		this.displayRegisterButton();
	}

	@Override
	public void userWasDisconnected(User userWhoWasDisconnected) 
	{
		// After a disconnect the comment field is hidden and the register button comes back.
		this.noUserWasFound();
	}

	/**
	 * The DataObjectObserver callbacks are left empty, so this activity ignores these
	 * notifications.
	 */
	@Override
	public void dataObjectWasUpdated(DataObject dataObject) 
	{
	}

	@Override
	public void dataObjectDoesNotExist(DataObject dataObject) 
	{
	}

	@Override
	public void dataObjectDataCouldNotBeLoaded(DataObject dataObject,int eventCode, String errorMessage) 
	{
	}

	@Override
	public void dataObjectStartedNetworkOperation(DataObject dataObject) 
	{
	}

	@Override
	public void dataObjectNetworkProgressChanged(DataObject dataObject,float progress) 
	{
	}
}
