/*
 * Receives the module a main menu reports as chosen by the user.
 */
package com.garredor.rainbow.gameconnection.gui.mainmenus;

import com.garredor.rainbow.gameconnection.model.modules.ModuleWrapper;

public interface MainMenuDelegate {
    void moduleWasSelected(ModuleWrapper mod);
}
