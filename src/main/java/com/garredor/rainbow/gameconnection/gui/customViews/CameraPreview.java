package com.garredor.rainbow.gameconnection.gui.customViews;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;

	public CameraPreview(Context context) {
		super(context);
		sharedInit();
	}

	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedInit();
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedInit();
	}
	
    private void sharedInit() {
    	// Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Push buffers is the surface type camera previews require on older Android versions.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Stops surface callbacks once detached, so the camera is not handed a surface from a
    	// detached view.
    	getHolder().removeCallback(this); 
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again after a detach: surface callbacks resume (addCallback skips duplicates).
		getHolder().addCallback(this);
	}
	
	private void changePreviewSurfaceHolder(SurfaceHolder holder) {
        // A null holder detaches the preview; otherwise the surface must exist.
        if (holder == null || holder.getSurface() != null) {
            try {
                mCamera.setPreviewDisplay(holder);        	
            } catch (Exception e){
                // A failure is only logged; the preview simply stays blank.
                Log.e(CameraPreview.class.getName(), "Error starting camera preview: " + e.getMessage());
            }
        }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		changePreviewSurfaceHolder(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// Detaches the preview before the surface is released.
    	changePreviewSurfaceHolder(null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	changePreviewSurfaceHolder(holder);
    }

	public void setCamera(Camera mCamera) {
		this.mCamera = mCamera;		
	}
}
