/*
 * Stand-in for the uni-app host's description of a component element on a page.
 */
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
