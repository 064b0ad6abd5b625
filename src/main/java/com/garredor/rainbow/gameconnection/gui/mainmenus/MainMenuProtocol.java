/*
 * Lets a host hand a main menu the module list it should display.
 */
package com.garredor.rainbow.gameconnection.gui.mainmenus;

import com.garredor.rainbow.gameconnection.model.modules.ModuleWrapper;

import java.util.List;

public interface MainMenuProtocol {
    void loadModuleList(List<ModuleWrapper> moduleWrapperList);
}
