/*
 * Reduces a diagnostic list to its most severe level and maps that level to a display color.
 */
package com.bea.workshop.common.model;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

/**
 * Convenience class for finding the most severe diagnostic level and its color.
 */
public class DiagnosticUtil {

	public static IDiagnostic.Level getMostSevereDiagnosticLevel(List<IDiagnostic> diags) {
		IDiagnostic.Level level = null;
		// A null or empty list gives null, and any other list is at least Warning; for example,
		// [Warning, Error, Warning] stops at the second entry with Error.
		if (diags != null && diags.size() > 0) {
			level = IDiagnostic.Level.Warning;
			for (IDiagnostic diag : diags) {
				if (diag.getLevel() == IDiagnostic.Level.Error) {
					level = IDiagnostic.Level.Error;
					break;
				}
			}
		}
		
		return level;
	}
	
	/**
	 * No level means no color, so callers receive null when there are no diagnostics.
	 */
	public static Color getDiagnosticColor(List<IDiagnostic> diags) {
		IDiagnostic.Level level = getMostSevereDiagnosticLevel(diags);
		if (level == IDiagnostic.Level.Warning) {
			return WARNING_SQUIGGLE_COLOR;
		} else if (level == IDiagnostic.Level.Error) {
			return ColorConstants.red;
		} else {
			return null;
		}
	}

	// TODO make this configurable
	private static final Color WARNING_SQUIGGLE_COLOR = new Color(null, 244, 200, 45);

}
