// Stand-in for the uni-app runtime's component data from the page (not served by any registry).
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
