/*
 * Stand-in for openFrameworks' GL surface: the engine's renderer is not rebuilt here, so the
 * surface is a plain view that shows where the table would be drawn.
 */
package cc.openframeworks;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class OFGLSurfaceView extends View {

	public OFGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(20, 40, 60));
	}
}
