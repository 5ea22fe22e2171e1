/*
 * Works out on-screen button geometry from the display size and records that size in the shared
 * gConApp settings. The layout width shrinks on screens that are short for their width, and every
 * dimension is a fixed fraction of that width.
 */
package tri.gcon.ihs2020.Library

import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

class ScreenHelper{

	companion object {


		fun GetButtonSize(windowManager: WindowManager, settings: Settings): IntArray {
			val metrics = DisplayMetrics()
			windowManager.defaultDisplay.getMetrics(metrics)

			val screenWidth = metrics.widthPixels
			val screenHeight = metrics.heightPixels

			Log.e("resolution", "$screenWidth x $screenHeight")

			gConApp.settings.display_width = screenWidth
			gConApp.settings.display_height = screenHeight


			val ratio: Double = screenHeight.toDouble() / screenWidth.toDouble()

			// Below a 1.7 height-to-width ratio the usable width narrows. A 1200x1920 screen
			// (ratio 1.6) gives 0.9 × 1200 = 1080, while a 1080x1920 screen (ratio about 1.78)
			// keeps all 1080.
			var dynamicWidth = if (ratio < 1.7) ((ratio - 0.7) * screenWidth) else screenWidth.toDouble()

			Log.e("dynamicWidth", "$dynamicWidth")

			var buttonWidth : Int
			var buttonHeight : Int
			var HorizonzalSpace : Int
			var VerticalSpace : Int
			if(settings.buttons == 9){
				// square buttons with equal spacing in both directions
				buttonWidth = (dynamicWidth * 0.3).toInt()
				HorizonzalSpace = (dynamicWidth * 0.025).toInt()
				VerticalSpace = HorizonzalSpace
				buttonHeight = buttonWidth
			}else{
				buttonWidth = (dynamicWidth * 0.3).toInt()
				buttonHeight = (dynamicWidth * 0.225).toInt()
				HorizonzalSpace = (dynamicWidth * 0.025).toInt()
				VerticalSpace = (dynamicWidth * 0.02).toInt()
			}

			Log.e("buttonWidth", "$buttonWidth")
			Log.e("HorizonzalSpace", "$HorizonzalSpace")

			// The order is width, height, horizontal gap, vertical gap, then the gap plus half the
			// unused width. For a 1200x1920 screen that last value is 27 + 60 = 87.
			return intArrayOf(buttonWidth, buttonHeight, HorizonzalSpace, VerticalSpace,
				if (dynamicWidth == screenWidth.toDouble()) HorizonzalSpace else HorizonzalSpace+((screenWidth.toDouble() - dynamicWidth)/2).toInt()
			)

		}


	}

}
