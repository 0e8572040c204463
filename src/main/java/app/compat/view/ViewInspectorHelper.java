/*
 * Wraps newer platform calls in one-line static methods: mapping auto-size and tint attributes
 * into a PropertyMapper for view inspection, creating InspectionCompanion's uninitialized-map
 * exception, turning off status bar contrast enforcement, and reading the accessibility timeout.
 * Each map method registers one property name against the given attribute id and returns the
 * property id the mapper assigns.
 */
package app.compat.view;

import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.view.inspector.InspectionCompanion;
import android.view.inspector.PropertyMapper;

import java.util.function.IntFunction;

public abstract class ViewInspectorHelper {
	/**
	 * Auto-size values are plain ints, so mapInt is used; the returned id names this property when
	 * values are read later.
	 */
	public static int mapAutoSizeStepGranularity(final PropertyMapper propertyMapper,
												 final int id) {
		return propertyMapper.mapInt("autoSizeStepGranularity", id);
	}

	/**
	 * The mapping turns each stored int into the enum name the inspector shows.
	 */
	public static int mapAutoSizeTextType(final PropertyMapper propertyMapper,
										  final int id, final IntFunction mapping) {
		return propertyMapper.mapIntEnum("autoSizeTextType", id, mapping);
	}

	/**
	 * InspectionCompanion implementations throw this when properties are read before mapProperties
	 * has run.
	 */
	public static InspectionCompanion.UninitializedPropertyMapException newUninitializedPropertyMapException() {
		return new InspectionCompanion.UninitializedPropertyMapException();
	}

	/**
	 * Window.setStatusBarContrastEnforced exists only from API 29, so callers must check the
	 * platform version first.
	 */
	public static void disableStatusBarContrast(final Window window) {
		window.setStatusBarContrastEnforced(false);
	}

	public static int getRecommendedTimeout(final AccessibilityManager accessibilityManager) {
		// Starts from an original timeout of 0 ms for content with icons and text; without a user
		// preference that 0 comes back unchanged.
		return accessibilityManager.getRecommendedTimeoutMillis(0, AccessibilityManager.FLAG_CONTENT_ICONS |
				AccessibilityManager.FLAG_CONTENT_TEXT);
	}

	public static int mapAutoSizeMaxTextSize(final PropertyMapper propertyMapper,
											 final int id) {
		return propertyMapper.mapInt("autoSizeMaxTextSize", id);
	}

	public static int mapAutoSizeMinTextSize(final PropertyMapper propertyMapper,
											 final int id) {
		return propertyMapper.mapInt("autoSizeMinTextSize", id);
	}

	/**
	 * Tint lists and tint modes are objects rather than ints, so this and the other tint methods
	 * use mapObject.
	 */
	public static int mapBackgroundTint(final PropertyMapper propertyMapper,
										final int id) {
		return propertyMapper.mapObject("backgroundTint", id);
	}

	public static int mapCheckMarkTint(final PropertyMapper propertyMapper,
									   final int id) {
		return propertyMapper.mapObject("checkMarkTint", id);
	}

	public static int mapTint(final PropertyMapper propertyMapper,
							  final int id) {
		return propertyMapper.mapObject("tint", id);
	}

	public static int mapBackgroundTintMode(final PropertyMapper propertyMapper,
											final int id) {
		return propertyMapper.mapObject("backgroundTintMode", id);
	}

	public static int mapCheckMarkTintMode(final PropertyMapper propertyMapper,
										   final int id) {
		return propertyMapper.mapObject("checkMarkTintMode", id);
	}

	public static int mapTintMode(final PropertyMapper propertyMapper,
								  final int id) {
		return propertyMapper.mapObject("tintMode", id);
	}

	public static int mapButtonTint(final PropertyMapper propertyMapper,
									final int id) {
		return propertyMapper.mapObject("buttonTint", id);
	}

	public static int mapButtonTintMode(final PropertyMapper propertyMapper,
										final int id) {
		return propertyMapper.mapObject("buttonTintMode", id);
	}

	public static int mapDrawableTint(final PropertyMapper propertyMapper,
									  final int id) {
		return propertyMapper.mapObject("drawableTint", id);
	}

	public static int mapDrawableTintMode(final PropertyMapper propertyMapper,
										  final int id) {
		return propertyMapper.mapObject("drawableTintMode", id);
	}
}
