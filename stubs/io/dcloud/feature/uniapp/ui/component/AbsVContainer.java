// Stand-in for the uni-app runtime's parent container of a component (not served by any registry).
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
