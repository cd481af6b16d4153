/*
 * Stand-in for the uni-app SDK (the runtime that loads native plug-ins), which no registry serves.
 * Only the members that this project's plug-ins use.
 */
package io.dcloud.feature.uniapp.ui.component;

/**
 * The container component that holds a component on the page.
 */
public class AbsVContainer {
}
