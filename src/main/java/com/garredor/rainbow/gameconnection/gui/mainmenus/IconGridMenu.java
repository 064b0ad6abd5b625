/*
 * Builds a grid of module buttons, each an icon above a title, inside the layout's vertical
 * container, with one horizontal LinearLayout per row. Rows are filled from a per-row capacity
 * table chosen by module count: one to nine modules get a tailored split, and other counts use
 * three per row. Each row's bottom padding shrinks as the row count grows or near the end of the
 * list. A click passes the button's embedded module to moduleWasSelected.
 */
package com.garredor.rainbow.gameconnection.gui.mainmenus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.customViews.ModuleButtonView;
import com.garredor.rainbow.gameconnection.model.modules.ModuleWrapper;

import java.util.List;

public class IconGridMenu extends AbstractMainMenu implements
            View.OnClickListener {
    /**
     * Icon side in dp, also used as the title width.
     */
    private static final int IMG_SIZE_DP = 85;

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_icon_grid_menu;
    }

    @Override
    public void layoutModuleList(List<ModuleWrapper> moduleWrapperList) {
        // Needs the fragment view; old rows are cleared first so a new list does not add to the
        // previous one.
        final LinearLayout verticalLayout = (LinearLayout) getView().findViewById(R.id.rainbowButtonTable);
        verticalLayout.removeAllViews();

        // Starts at -1 so the first increment gives 0 for the first module.
        int buttonIndexInRow = -1;
        int rowIndex = -1;
        // Capacities for rows 0, 1 and 2; later rows reuse the last entry through Math.min. The
        // 3/3/3 default stays for counts of 3, 6 and 9, and for counts outside 1 to 9.
        int[] ICON_COUNT_PER_LINE = new int[]{3,3,3}; //set a default value, just in case...

        //allows to change the number of icon per row/line depending on the total amount of icon.
        int moduleCount = moduleWrapperList.size();
        // Used only to pick row padding; counts outside 1 to 9 leave it at 1.
        int nbRow = 1;
        switch (moduleCount){
            case 1:
                nbRow = 1;
                ICON_COUNT_PER_LINE = new int[]{1,0, 0};
                break;
            case 2:
                nbRow = 1;
                ICON_COUNT_PER_LINE = new int[]{2,0,0};
                break;
            case 3:
                nbRow = 1;
                break;
            case 4:
                nbRow = 2;
                ICON_COUNT_PER_LINE = new int[]{2,2, 0};
                break;
            case 5:
                nbRow = 2;
                ICON_COUNT_PER_LINE = new int[]{3,2, 0};
                break;
            case 6:
                nbRow = 2;
                break;
            case 7:
                nbRow = 3;
                ICON_COUNT_PER_LINE = new int[]{3,2, 2};
                break;
            case 8:
                nbRow = 3;
                ICON_COUNT_PER_LINE = new int[]{3,3, 2};
                break;
            case 9:
                nbRow = 3;
                break;
            default:
                break;
        }

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        LinearLayout horizontalLayout;

        for (int indexModule = 0; indexModule < moduleCount; ++indexModule) {
            //sync index modules and index buttons on the same row
            buttonIndexInRow++;
            //create icon
            final ModuleWrapper module = moduleWrapperList.get(indexModule);
            // A null entry is skipped after buttonIndexInRow was already incremented, so it still
            // counts toward filling the current row.
            if (module == null)
                continue;
            // A new row starts at the first module, and whenever buttonIndexInRow reaches the
            // capacity of the row just filled, since rowIndex has not advanced yet. Example with 5
            // modules and {3,2}: modules 0 to 2 fill row 0, module 3 gives 3 % 3 == 0 and starts
            // row 1, and module 4 joins it.
            LinearLayout.LayoutParams horizontalLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            //create lines
            if (indexModule == 0 || buttonIndexInRow % ICON_COUNT_PER_LINE[Math.min(rowIndex, ICON_COUNT_PER_LINE.length - 1)] == 0) {
                //add layout to add button in a row
                horizontalLayout = new LinearLayout(getActivity());
                horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                //Bottom padding depends on the number of rows and on whether this is one of the last icons
                int iconDistanceToTitle;
                // Rows started within the last three modules get 2 dp of padding with three rows,
                // else 5 dp; earlier rows get 5 dp or 10 dp. Example with 7 modules: the row
                // starting at module 5 (7 - 5 = 2) gets 2 dp, and row 0 gets 5 dp.
                if(moduleCount-indexModule<=3){
                    if(nbRow==3){
                        iconDistanceToTitle = Tools.getPixelsFromDip(2, getActivity());
                    } else {
                        iconDistanceToTitle = Tools.getPixelsFromDip(5, getActivity());
                    }
                } else {
                    if (nbRow == 3){
                        iconDistanceToTitle = Tools.getPixelsFromDip(5, getActivity()); // 5dp
                    } else {
                        iconDistanceToTitle = Tools.getPixelsFromDip(10, getActivity()); // 10dp
                    }
                }
                horizontalLayout.setPadding(0,0,0, iconDistanceToTitle);
                buttonIndexInRow = 0;
                //add the line
                verticalLayout.addView(horizontalLayout, horizontalLayoutParams);
                // Keeps rowIndex equal to the new row's child index in verticalLayout, which the
                // else branch relies on.
                ++rowIndex;
            } else {
                //get previous layout to add button in the same row
                horizontalLayout = (LinearLayout) verticalLayout.getChildAt(rowIndex);
            }
            final LinearLayout serviceView = createIconForModule(module, indexModule);
            // Zero width with weight 1 divides the row's width equally among its buttons.
            final LinearLayout.LayoutParams moduleButtonViewLLParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f); //0 width because of  layout_weight
            horizontalLayout.addView(serviceView, moduleButtonViewLLParams);
        }
    }


    private LinearLayout createIconForModule(final ModuleWrapper mod, int indexModule) {
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.BOTTOM | Gravity.CENTER);

        final ModuleButtonView buttonImage = new ModuleButtonView(getActivity());
        final String iconUrl = mod.getIconURL();
        final String iconTitle = mod.getTitle();

        // Only the first two buttons get fixed resource ids.
        if(indexModule == 0)
            buttonImage.setId(R.id.module_icon_0);
        else if(indexModule == 1)
            buttonImage.setId(R.id.module_icon_1);

        // Stored on the button so onClick can recover the module without an index lookup.
        buttonImage.embeddedModuleWrapper = mod;
        buttonImage.setContentDescription(iconTitle);
        buttonImage.setOnClickListener(this);

        int imgSize = Tools.getPixelsFromDip(IMG_SIZE_DP, getActivity());
        final LinearLayout.LayoutParams moduleButtonViewLLParams = new LinearLayout.LayoutParams(imgSize, imgSize);
        moduleButtonViewLLParams.setMargins(0, 0, 0, 0);
        layout.addView(buttonImage, moduleButtonViewLLParams);

        buttonImage.loadImageFromURLString(iconUrl);
        buttonImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        TextView titleView = new TextView(getActivity());
        titleView.setText(iconTitle);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, Typeface.BOLD);
        int offsetBorder = Tools.getPixelsFromDip(2, getActivity());
        // A 2 dp radius with zero offset draws a black halo evenly around the white title.
        titleView.setShadowLayer(offsetBorder, 0, 0, Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        int topMargin = Tools.getPixelsFromDip(5, getActivity());
        titleView.setPadding(0,topMargin,0,0);
        // The title width equals the icon size, so a long title wraps under its icon.
        layout.addView(titleView, new LinearLayout.LayoutParams(imgSize, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void onClick(View v) {
        // moduleWasSelected also ignores a null module or a fragment with no delegate.
        if (v instanceof ModuleButtonView) {
            ModuleWrapper selectedModuleWrapper = ((ModuleButtonView) v).embeddedModuleWrapper;
            moduleWasSelected(selectedModuleWrapper);
        }
    }
}
