/*
 * Labels tree elements using LabelProvider's default toString-based text.
 */
package com.calvitro.egui.views;

import org.eclipse.jface.viewers.LabelProvider;

public class CalvitroToolsViewLabelProvider extends LabelProvider {
}
