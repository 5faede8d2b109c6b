/*
 * Stand-in for the uni-app host's base of components that hold views.
 */
package io.dcloud.feature.uniapp.ui.component;

public abstract class AbsVContainer {
}
