package com.ralvenex.myco.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Support feature switches for installed system versions.
 */
public final class AscomSupport
{
	/**
	 * Support API level, as declared by installed system packages.
	 */
	public static final class Api
	{
		public static final int LEVEL_1 = 1;
		public static final int LEVEL_2 = 2;
		public static final int LEVEL_3 = 3;
		public static final int LEVEL_4 = 4;
		public static final int LEVEL_5 = 5;
		public static final int LEVEL_6 = 6;
		public static final int LEVEL_7 = 7;
		public static final int LEVEL_8 = 8;
		public static final int LEVEL_9 = 9;
		public static final int LEVEL_10 = 10;
		public static final int LEVEL_11 = 11;
		public static final int LEVEL_12 = 12;

		/**
		 * Read with getInt, so the meta-data value must be an integer.
		 */
		private static final String API_LEVEL_META_DATA_LABEL = "ascom_support_api_level";
		private static final int DEFAULT_API_LEVEL_VALUE = 1;

		/**
		 * Inspects the metadata of installed system packages.
		 *
		 * @return the minimum declared API level, or the default level if none is declared
		 */
		@SuppressLint("QueryPermissionsNeeded") public static int getLevel(@NonNull Context context)
		{
			final PackageManager pm = context.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);

			List<Integer> versions = new ArrayList<>();
			for(PackageInfo pkg : packages){
				// Only system apps and updated system apps are considered.
				if((pkg.applicationInfo.flags&(ApplicationInfo.FLAG_SYSTEM|ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))>0
						&&pkg.applicationInfo.metaData!=null){
					// getInt returns 0 when the key is missing or not an integer, so 0 counts as
					// undeclared.
					final int version = pkg.applicationInfo.metaData.getInt(API_LEVEL_META_DATA_LABEL);
					if(version!=0){
						versions.add(version);
					}
				}
			}

			if(versions.isEmpty()){
				// Level 1 is returned when no system package declares a level.
				return DEFAULT_API_LEVEL_VALUE;
			}else{
				// The lowest declared level wins, so the result is supported by every declaring
				// package. For example, 5, 3 and 7 give 3.
				return Collections.min(versions);
			}
		}

		private Api()
		{
		}
	}

	private AscomSupport()
	{
	}
}
