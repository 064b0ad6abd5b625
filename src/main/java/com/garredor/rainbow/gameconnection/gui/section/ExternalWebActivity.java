/*
 * Web view activity whose background color is always white.
 */
package com.garredor.rainbow.gameconnection.gui.section;

import android.graphics.Color;

public class ExternalWebActivity extends RB_WebViewActivity{

    @Override
    protected Integer getBackgroundColor(){
        return Color.WHITE;
    }
}
