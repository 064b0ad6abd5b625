package com.garredor.rainbow.gameconnection.gui.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataManager;

/**
 * Image view that asks the resource manager for an image sized to the view, and defers the request
 * until the view has a positive width and height.
 */
public class AsynchronousImageView extends NetworkImageView {
	private String _originalImageUrl,_loadedUrl,_waitingUrl;
	private Path _imageMask;
	public AsynchronousImageView(Context context) {
		super(context);
	}

	public AsynchronousImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public AsynchronousImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Returns null while neither the laid-out size nor the layout params give a positive width and
	 * height, so the caller waits. Example: "...RessourcesManagement...-p12..." at 200x100 becomes
	 * "...-p12-x200-y100...". A url with no "-p" digits group is returned unchanged.
	 */
	private String includeSizeInResourcesManagerUrl(String url) {
		int width = getWidth(),height = getHeight();
		if ( ( width <= 0 || height <= 0 ) && getLayoutParams() != null) {
			width = getLayoutParams().width;
			height = getLayoutParams().height;
		}
		
		if (width > 0 && height > 0) {
			return url.replaceAll("(.*RessourcesManagement.*)(-p[0-9]*)(.*)", "$1$2-x" + width + "-y" + height + "$3");
		}
		else {
			return null;
		}	
	}
	
	/**
	 * Public entry point: records the url and drops any pending one before trying to load it.
	 */
	public void loadImageFromURLString(String urlString)
	{    
		_originalImageUrl = urlString;
		_waitingUrl = null;
		tryToLoadImageFromUrl(urlString);
	}
	
	/**
	 * Skips setImageUrl when the sized url matches the last one requested, ignoring case, so
	 * repeated layout passes do not restart the same request.
	 */
	private void tryToLoadImageFromUrl(String urlString) {
		String requestedUrl = urlString;
		if (isImageUrlFromResourceManager(urlString))
		{
			requestedUrl = includeSizeInResourcesManagerUrl(urlString);
		}
		if ( requestedUrl != null )
		{
			if ( _loadedUrl == null || ! requestedUrl.equalsIgnoreCase(_loadedUrl) ) {
				this.setImageUrl(requestedUrl, RB_DataManager.getInstance().getImageLoader());
				_loadedUrl = requestedUrl;
			}
		}
		else {
			// The original url is kept, not the sized one, so the size is computed again once it
			// is known.
			_waitingUrl = _originalImageUrl;
		}
	}
	
	private void retryLoadingWaitingUrl() {
		if ( _waitingUrl != null )
		{
			tryToLoadImageFromUrl(_waitingUrl);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Retried before super.onLayout so that a size known only now can start the request.
		retryLoadingWaitingUrl();
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    // Only growth retries; a shrink leaves a pending url to wait for onLayout or onMeasure.
	    if ( w > oldw || h > oldh )
	    {
	    	retryLoadingWaitingUrl();
	    }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean customMeasurementDone = false;
		Drawable d = getDrawable();
		// Infers the correct height depending on the fed bitmap's size (if we've got one)
		// and on the given width (if I've got one).
		if ( d != null )
		{
			ViewGroup.LayoutParams params = getLayoutParams();
			// Assumes layout params are set whenever a drawable exists; a null params object
			// throws here.
			if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				int width = MeasureSpec.getSize(widthMeasureSpec);
				// Height follows the drawable's aspect ratio. Example: width 300 with a 200x100
				// image gives height 150.
				int height = (int) (Math.ceil((float) width * (float) d.getIntrinsicHeight()
						/ d.getIntrinsicWidth()));
				// Before Jelly Bean getMaxHeight is not available, so 320 is used; a maxheight of
				// 0 or less means no cap.
				int maxheight = 320;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					maxheight = getMaxHeight();
				}
				if (maxheight > 0)
					height = Math.min(height, maxheight);
				setMeasuredDimension(width, height);
				customMeasurementDone = true;
			}
		}
		// If we halted measurement, then tries to load a url in case we could not 
		// request it before because we didn't know our width
		if ( _waitingUrl != null )
		{
			retryLoadingWaitingUrl();
		}
		// If we're ok with Android's default behavior, then let Android
		// handle the measurement of the view.
		if ( ! customMeasurementDone )
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private boolean isImageUrlFromResourceManager(String imgUrl) {
		if ( imgUrl != null && imgUrl.matches(".*RessourcesManagement.*"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Defines a path which should be cropped out of the image as soon as possible.
	 * @param imageMask The path to crop the image with. Note that if image->view ratio changes, the path will 
	 * be scaled accordingly.
	 */
	public void applyImageMask(Path imageMask) {
		_imageMask = imageMask;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// If we got an image mask defined, then we apply the crop in order to display the
		// right image.
		// NB : the cropping must be done before setting the image, because cropping
		// happens using the view's dimensions, which could be completely different than
		// the image's original dimensions.
		if (_imageMask != null && bm != null) {
			bm = cropBitmapWithPath( bm , _imageMask);
		}
		super.setImageBitmap(bm);
		// Force the view to take the image's height, because else it will be too small.
		requestLayout();
	}
	
	/**
	 * Crops a bitmap. All that is inside the path will be preserved, the rest will be removed.
	 * Note that removed elements should not be visible in the bitmap. Bytes will be wasted because it
	 * does not crop the bitmap itself.
	 * @param src The bitmap to crop.
	 * @param path The "black part" (i.e : includes elements to preserve) of the image. Should have no ratio.
	 * @return A new bitmap with the original dimensions of {@code src}, but with elements outside of {@code path}
	 * being 100% transparent.
	 */
	public Bitmap cropBitmapWithPath(Bitmap src, Path path) {
		// The mask is expressed in view coordinates; these ratios scale it to bitmap pixels. A
		// view with zero width or height gives infinite ratios.
		float xRatio = (float)src.getWidth()/(float)getWidth();
		float yRatio = (float)src.getHeight()/(float)getHeight();
	    int w = src.getWidth();
	    int h = src.getHeight();
	    
	    // Creates the output bitmap
	    Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	 
	    Canvas canvas = new Canvas(output);
	 
	    // Add the path with its scale (relative to the original image)
	    Matrix scaleMatrix = new Matrix();
	    scaleMatrix.postScale(xRatio, yRatio);
	    Path realPath = new Path(path);
	    realPath.transform(scaleMatrix);
	    
	    // Apply the path to the clip
	    canvas.clipPath(realPath);
	    // Draw the bitmap
	    canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, w, h), null);
	 
	    return output;
	}

}
