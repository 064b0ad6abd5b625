package com.garredor.rainbow.gameconnection.gui.mainmenus;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garredor.rainbow.gameconnection.model.modules.ModuleWrapper;

import java.util.List;

/**
 * Base fragment for a main menu: inflates the subclass layout, keeps the host activity as
 * MainMenuDelegate while attached, and defers laying out modules until the activity is created.
 */
public abstract class AbstractMainMenu extends Fragment implements MainMenuProtocol {

    /**
     * This field is used to notify the MainMenuDelegate
     */
    private MainMenuDelegate mListener;
    private List<ModuleWrapper> _moduleWrapperList;

    /**
     * Specify the layout ID that needs to be inflated by the fragment
     * @return the layout ID
     */
    public abstract int getFragmentLayoutId();

    /**
     * Lays out the given module list in the fragment's view
     */
    public abstract void layoutModuleList(List<ModuleWrapper> moduleWrapperList);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getFragmentLayoutId(), container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement MainMenuDelegate; otherwise attaching fails with a
            // ClassCastException naming the activity.
            mListener = (MainMenuDelegate)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MainMenuDelegate");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selections arriving after detach are dropped by moduleWasSelected instead of
        // reaching a gone activity.
        mListener = null;
    }

    @Override
    public void loadModuleList(List<ModuleWrapper> moduleWrapperList) {
        // Comparison is by reference, so passing the same list again after mutating it does not
        // relayout; pass a new list instance to force it.
        if(moduleWrapperList != _moduleWrapperList) {// Only layout if they are different ref
            _moduleWrapperList = moduleWrapperList;
            // Before onActivityCreated the list is only stored; onActivityCreated lays it out
            // later.
            if(_isReady) {// Layout only once the view will be ready
                layoutModuleList(_moduleWrapperList);
            }
        }
    }

    /**
     * This method informs module's delegate that it has been selected
     */
    protected void moduleWasSelected(ModuleWrapper mod) {
        // Null modules and selections while detached are ignored silently.
        if(mod != null && mListener != null) {
            mListener.moduleWasSelected(mod);
        }
    }

    private boolean _isReady;
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before the layout call so later loadModuleList calls lay out immediately.
        _isReady = true;
        if(_moduleWrapperList != null) {
            layoutModuleList(_moduleWrapperList);
        }
    }


}
