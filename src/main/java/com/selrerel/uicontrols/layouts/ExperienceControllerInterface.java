/*
 * Contract for controllers that are handed an Experience through setExperience.
 */
package com.selrerel.uicontrols.layouts;

import com.selrerel.serverapi.Experience;

public interface ExperienceControllerInterface {
    void setExperience(Experience experience);
}
