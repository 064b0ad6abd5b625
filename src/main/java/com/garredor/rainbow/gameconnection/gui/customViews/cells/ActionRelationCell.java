package com.garredor.rainbow.gameconnection.gui.customViews.cells;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.customViews.RB_Button;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;

/**
 * Cell whose front view slides left to reveal a back row of labels and buttons, leaving only the
 * grip visible.
 */
public abstract class ActionRelationCell extends ElementRelationCell implements OnClickListener, AnimationListener {

	private static final long GRIP_FLIP_DURATION = 400;
	private static final long CELL_ANIMATION_DURATION = 500;

	/**
	 * Static, so the first measured width is cached and shared by every cell of every subclass.
	 */
	private static int _frontContentViewFullWidth = 0;

	/**
	 * Static cache of the slide distance, shared by all cells; zero means not yet computed.
	 */
	private static int X_DELTA = 0;

	// Information about the animation state
	private boolean _isBackgroundVisible = false;

	// View cast to ViewGroup to allow adding multiple views
	private ViewGroup ui_backContentView;

	// Two main views that will be animated
	private View ui_frontContentView;

	// Grip view, since we have use tools on the back and a grip to pull the
	// cell, we have to be able to hide the grip when it is needed
	private ImageView ui_gripImageView;

	public ActionRelationCell(final LayoutInflater layoutInflator) {
		super(layoutInflator);

		this.ui_backContentView = (ViewGroup) this.getView().findViewById(R.id.relation_cell_backlayout);
		this.ui_backContentView.setBackgroundColor(Color.LTGRAY);

		this.ui_frontContentView = this.getView().findViewById(R.id.relation_cell_frontlayout);
		this.ui_frontContentView.setBackgroundColor(this.getViewBackgroundColor());
		this.ui_frontContentView.setOnClickListener(this);

		this.ui_gripImageView = (ImageView) this.getView().findViewById(R.id.relation_cell_action_grip);
	}

	@Override
	protected int getCellLayoutID() {
		return R.layout.action_relation_cell;
	}

	/**
	 * Adds a TextView to the back content and returns the widget.
	 */
	protected TextView addBackgroundLabelWithText(final String text) {
		final TextView view = new TextView(this._context);
		view.setMaxWidth(Tools.getPixelsFromDip(120, this._context));
		view.setEllipsize(TextUtils.TruncateAt.END);
		view.setMaxLines(2);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setText(text);

		this.addBackgroundView(view);

		return view;
	}

	/**
	 * Add a button to the back content and returns the widget.
	 */
	protected RB_Button addBackgroundButtonWithTitle(final String title) {
		final RB_Button btn = new RB_Button(this._context);
		btn.setTextColor(Color.WHITE);
		btn.setTextSize(13);
		btn.setOnClickListener(this);
		btn.setPadding(15, 5, 15, 5);

		btn.setText(title);

		this.addBackgroundView(btn);

		return btn;
	}

	int getFrontContentViewFullWidth() {
		// The width is read lazily because it is zero until the view has been laid out; a zero
		// result is retried on the next call.
		if (this._frontContentViewFullWidth == 0) {
			this._frontContentViewFullWidth = this.ui_frontContentView.getWidth();
		}
		return this._frontContentViewFullWidth;
	}

	int getFrontAnimationXDelta() {
		if (this.X_DELTA == 0) {
			final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			this.ui_gripImageView.measure(unspecified, unspecified);
			// Negative so the front view moves left by everything except the grip, e.g. width 480
			// and grip 40 give -440.
			this.X_DELTA = -(this.getFrontContentViewFullWidth() - this.ui_gripImageView.getMeasuredWidth());
		}
		return this.X_DELTA;
	}

	/* ***** ----- */

	/**
	 * onClickListener, toggle the background view when the front view is
	 * tapped, fire backgroundButtonPressed if a background button is pressed.
	 */
	@Override
	public void onClick(final View view) {

		// If the background view is displayed, hide it, or show it if it is
		// hidden and has content.
		if (view == this.ui_frontContentView) {
			// A tap on the front view closes an open back view, and opens it only if there is at
			// least one back widget.
			if (this._isBackgroundVisible) {
				this.hideBackgroundView();
			} else if (this.ui_backContentView.getChildCount() > 0) {
				this.showBackgroundView();
			}
		}

		// Fire call back for subclasses
		if (view instanceof RB_Button) {
			this.backgroundButtonPressed((RB_Button) view);
		}
	}

	// Subclasses can use this callback to handle button press
	protected abstract void backgroundButtonPressed(RB_Button pressedButton);

	/* ***** ANIMATION ----- */

	/**
	 * starts the transition to Background view, since the view could be created
	 * even before the frame is complete, frame dimensions used in the animation
	 * are set here.
	 */
	private void showBackgroundView() {
		// The flag is set right after the animation starts, so onAnimationStart and onAnimationEnd
		// see the new state.
		if (!this._isBackgroundVisible) {

			// setup tween for FrontContentView
			final TranslateAnimation tween = new TranslateAnimation(0, this.getFrontAnimationXDelta(), 0, 0);
			tween.setDuration(CELL_ANIMATION_DURATION);
			tween.setAnimationListener(this);

			this.ui_frontContentView.startAnimation(tween);

			// reaffect isBackgroundVisible after tween assignation
			this._isBackgroundVisible = true;
		}
	}

	/**
	 * Starts the transition back to the front content view.
	 */
	private void hideBackgroundView() {
		// Same ordering as showBackgroundView: the listener relies on the flag already being
		// false.
		if (this._isBackgroundVisible) {

			// setup tween for FrontContentView
			final TranslateAnimation tween = new TranslateAnimation(this.getFrontAnimationXDelta(), 0, 0, 0);
			tween.setDuration(CELL_ANIMATION_DURATION);
			tween.setAnimationListener(this);

			this.ui_frontContentView.startAnimation(tween);

			// reaffect isBackgroundVisible after tween assignation
			this._isBackgroundVisible = false;
		}
	}

	/**
	 * Add the desired view to the backContentView, this view must be packed in
	 * available space, and can be a view path or a single widget.
	 */
	private void addBackgroundView(final View view) {

		// Prepare view dimension
		final LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		final int viewPadding = Tools.getPixelsFromDip(3, this._context);
		viewLayoutParams.setMargins(viewPadding, viewPadding, viewPadding, viewPadding);

		// Any back content makes the grip visible; removeAllBackgroundViews hides it again.
		this.ui_gripImageView.setVisibility(View.VISIBLE);

		this.ui_backContentView.addView(view, viewLayoutParams);
	}

	/**
	 * Remove all background views and hide grip image.
	 */
	private void removeAllBackgroundViews() {
		this.ui_gripImageView.setVisibility(View.GONE);
		this.ui_backContentView.removeAllViews();
	}

	@Override
	public void displayRelationData(final RB_Data data, final RB_Element element) {
		super.displayRelationData(data, element);

		// Closing and clearing the back view before refilling stops a reused cell from keeping the
		// previous item's buttons.
		this.hideBackgroundView();
		this.removeAllBackgroundViews();
	}

	// Animation Delegate methods
	@Override
	public void onAnimationStart(final Animation anim) {
		// If background is hidden, we must reorganize view before animation.
		if (!this._isBackgroundVisible) {

			// Restore image view before animation
			this.restoreImageView();

			// Restore frontView on full width before the animation

			final RelativeLayout.LayoutParams frontViewLayoutParam = (RelativeLayout.LayoutParams) this.ui_frontContentView.getLayoutParams();
			// When closing, the full width is restored before the slide so the front content is
			// not clipped while moving.
			if (frontViewLayoutParam != null) {
				frontViewLayoutParam.width = this.getFrontContentViewFullWidth();
			}
		}
	}

	@Override
	public void onAnimationEnd(final Animation anim) {

		RotateAnimation rotateTween = null;

		// When opened, the front view shrinks to the grip width so the back widgets underneath
		// stay tappable.
		if (this._isBackgroundVisible) {
			// Hide image view once the background is displayed
			this.removeImageView();

			// Shrink frontView to the grip width after display
			final RelativeLayout.LayoutParams frontViewLayoutParam = (RelativeLayout.LayoutParams) this.ui_frontContentView.getLayoutParams();
			if (frontViewLayoutParam != null) {
				frontViewLayoutParam.width = this.ui_gripImageView.getWidth();
			}

			// End of animation, flip arrow down
			rotateTween = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			// End of animation, flip arrow up
			rotateTween = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}

		// Update layout
		this.ui_frontContentView.requestLayout();
		// Set Tween for grip image view
		rotateTween.setDuration(GRIP_FLIP_DURATION);
		// Fill-after keeps the grip at its final angle, 180 when open and 0 when closed.
		rotateTween.setFillAfter(true);
		this.ui_gripImageView.startAnimation(rotateTween);
	}

	@Override
	public void onAnimationRepeat(final Animation anim) {
		// Not used
	}
}
