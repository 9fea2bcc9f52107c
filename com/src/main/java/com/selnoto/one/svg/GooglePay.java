/*
 * Draws a fixed, multi-colored vector picture as a Codename One Image that can also be used as a
 * Painter. Framework drawing, toImage and paint(Graphics, Rectangle) all end in the six-argument
 * drawImage. That method builds a translate-and-scale transform for the target box and then calls
 * the static paint routine, which fills the hard-coded paths. The width and height fields only set
 * the box used by the four-argument drawImage and toImage. The two Transform fields are scratch
 * state shared by every draw.
 */
package com.selnoto.one.svg;

import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.Painter;
import com.codename1.ui.Transform;
import com.codename1.ui.geom.AffineTransform;
import com.codename1.ui.geom.GeneralPath;
import com.codename1.ui.geom.Rectangle;
import com.codename1.ui.geom.Shape;

import java.util.LinkedList;

public class GooglePay extends Image implements Painter {
	/**
	 * Target size in pixels, set by the constructors or scale; a value of -1 passed in is replaced
	 * by fixAspectRatio before drawing.
	 */
	private int width;
	private int height;
	
	/**
	 * savedTransform and transform are reused by every drawImage call to avoid allocating per
	 * paint, so drawImage calls must not overlap.
	 */
	private Transform savedTransform = Transform.makeIdentity();
	private Transform transform = Transform.makeIdentity();
	
	
	/**
	 * Takes its size from getOrigWidth and getOrigHeight, so a default instance is 1 by 1 pixel.
	 */
	public GooglePay() {
		super(null);
		width = getOrigWidth();
		height = getOrigHeight();
	}
	
	
	/**
	 * Either side may be -1 to have it derived from the other, keeping the original proportions.
	 */
	public GooglePay(int width, int height) {
		super(null);
		this.width = width;
		this.height = height;
		fixAspectRatio();
	}
	
	
	@Override
	public int getWidth() {
		return width;
	}


	@Override
	public int getHeight() {
		return height;
	}
	
	
	/**
	 * Mutates this instance in place, unlike scaled, which leaves this one untouched.
	 */
	@Override
	public void scale(int width, int height) {
		this.width = width;
		this.height = height;		
		fixAspectRatio();
	}


	@Override
	public GooglePay scaled(int width, int height) {
		GooglePay f = new GooglePay(width, height);		
		f.fixAspectRatio();
		
		return f;
	}
	
	
	/**
	 * Renders into a new raster of the current size with a fully transparent ARGB fill, so
	 * unpainted pixels stay see-through. No native graphics object is needed because drawing only
	 * goes through the Graphics API.
	 */
	public Image toImage() {
		Image i = Image.createImage(width, height, 0x00000000);
		Graphics g = i.getGraphics();
		drawImage(g, null, 0, 0, width, height);
		return i;
	}


	/**
	 * Fills a -1 side from the other side and the original aspect ratio. With the 1 by 1 original,
	 * ar is 1, so new GooglePay(-1, 48) becomes 48 by 48. The height branch runs after width has
	 * been fixed, so it always sees the final width.
	 */
	private void fixAspectRatio() {
		if(width == -1) {
			float ar = (float)getOrigWidth() / getOrigHeight();
			width = Math.round(height * ar);
		}
		
		if(height == -1) {
			float ar = (float)getOrigHeight() / getOrigWidth();
			height = Math.round(width * ar);
		}
	}


	/**
	 * Returns a new vector instance of the requested size instead of tiling a raster.
	 */
	@Override
	public Image fill(int width, int height) {
		return new GooglePay(width, height);
	}


	/**
	 * Returns a new vector instance at the current size; the mask argument is not read here.
	 */
	@Override
	public Image applyMask(Object mask) {
		return new GooglePay(width, height);
	}


	@Override
	public boolean isAnimation() {
		return true;
	}


	/**
	 * The constructor passes a null native image, so drawing has to be routed through the
	 * drawImage overrides rather than a native image blit.
	 */
	@Override
	public boolean requiresDrawImage() {
		return true;
	}


	/**
	 * Draws at the stored width and height.
	 */
	@Override
	protected void drawImage(Graphics g, Object nativeGraphics, int x, int y) {
		drawImage(g, nativeGraphics, x, y,  width, height);
	}
	

	/**
	 * Stretches the picture to w by h at (x, y), independently on each axis.
	 */
	@Override
	protected void drawImage(Graphics g, Object nativeGraphics, int x, int y, int w, int h) {
			
		// The Graphics translation is read so it can be folded into the transform and cleared.
		// This lets one matrix carry both position and scale, and the translation is reapplied at
		// the end.
		int tx = g.getTranslateX();
		int ty = g.getTranslateY();

		g.translate(-tx, -ty);
		// Copies the caller's current transform into savedTransform. It is then used as the base
		// for the new matrix and restored after painting.
		g.getTransform(savedTransform);
		transform.setTransform(savedTransform);

		// Because the original size is 1, the ratios equal w and h. For example, w = 48 gives
		// hRatio 48, so a unit-wide drawing spans 48 pixels.
		float hRatio = (float)w / getOrigWidth();
		float vRatio = (float)h / getOrigHeight();

		// Translation is applied before scaling, so the offset stays in pixels. For example, tx 10
		// and x 5 shift by 15 pixels whatever the scale.
		transform.translate(tx + x, ty + y);
		transform.scale(hRatio, vRatio);
		g.setTransform(transform);
		paint(g);

		// Restores the transform first and then the translation, reversing the setup order so the
		// caller's Graphics state is left as it was found.
		g.setTransform(savedTransform);
		g.translate(tx, ty);
	}
	
	
	public static int getOrigX() {
		return 1;
	}
	
	
	public static int getOrigY() {
		return 1;
	}
	
	
	/**
	 * Nominal drawing size in path units after paint's own scaling; drawImage divides the target
	 * size by these values.
	 */
	public static int getOrigWidth() {
		return 1;
	}
	
	
	public static int getOrigHeight() {
		return 1;
	}
	
	
	/**
	 * Fills the paths in order on the caller's transform. Later fills paint over earlier ones, so
	 * reordering the blocks changes the result.
	 */
	private static void paint(Graphics g) {
		int origAlpha = g.getAlpha();
		g.setAntiAliased(true);
		g.setAntiAliasedText(true);

		
		// Holds the transform from before the path scale so the block can be undone with a single
		// pop at its end.
		LinkedList<Transform> transformations = new LinkedList<Transform>();
		transformations.push(g.getTransform()); {
	
			// Maps raw path coordinates into roughly the unit box. For example, x 922.7 becomes
			// about 0.843, and y 570 becomes about 0.521 + 0.161 = 0.682.
			g.transform(new AffineTransform(0.0009140768f,0,0,0.0009140768f,0,0.16087753f).toTransform());
			
			Shape shape = new GeneralPath();
			((GeneralPath)shape).moveTo(722.7, 170.0);
			((GeneralPath)shape).lineTo(370.7, 170.0);
			((GeneralPath)shape).curveTo(260.7, 170.0, 170.70001, 260.0, 170.70001, 370.0);
			((GeneralPath)shape).lineTo(170.70001, 370.0);
			((GeneralPath)shape).curveTo(170.70001, 480.0, 260.7, 570.0, 370.7, 570.0);
			((GeneralPath)shape).lineTo(722.7, 570.0);
			((GeneralPath)shape).curveTo(832.7, 570.0, 922.7, 480.0, 922.7, 370.0);
			((GeneralPath)shape).lineTo(922.7, 370.0);
			((GeneralPath)shape).curveTo(922.7, 260.0, 832.7, 170.0, 722.7, 170.0);
			((GeneralPath)shape).closePath();
			// The first shape is the white rounded body, filled first so everything else sits on
			// top of it.
			g.setColor(0xffffff);
			g.fillShape(shape);

			// This path has an inner contour and then an outer contour traced in opposite
			// directions. Filling it leaves the inside empty, so only a dark outline band around
			// the body is drawn.
			shape = new GeneralPath();
			((GeneralPath)shape).moveTo(722.7, 186.2);
			((GeneralPath)shape).curveTo(747.4, 186.2, 771.4, 191.09999, 794.0, 200.7);
			((GeneralPath)shape).curveTo(815.9, 210.0, 835.5, 223.3, 852.5, 240.2);
			((GeneralPath)shape).curveTo(869.4, 257.1, 882.7, 276.8, 892.0, 298.7);
			((GeneralPath)shape).curveTo(901.6, 321.30002, 906.5, 345.30002, 906.5, 370.0);
			((GeneralPath)shape).curveTo(906.5, 394.69998, 901.6, 418.7, 892.0, 441.3);
			((GeneralPath)shape).curveTo(882.7, 463.19998, 869.4, 482.8, 852.5, 499.8);
			((GeneralPath)shape).curveTo(835.6, 516.7, 815.9, 530.0, 794.0, 539.3);
			((GeneralPath)shape).curveTo(771.4, 548.89996, 747.4, 553.8, 722.7, 553.8);
			((GeneralPath)shape).lineTo(370.7, 553.8);
			((GeneralPath)shape).curveTo(346.0, 553.8, 322.0, 548.89996, 299.40002, 539.3);
			((GeneralPath)shape).curveTo(277.50003, 530.0, 257.90002, 516.7, 240.90002, 499.8);
			((GeneralPath)shape).curveTo(224.00003, 482.9, 210.70003, 463.19998, 201.40002, 441.3);
			((GeneralPath)shape).curveTo(191.80002, 418.69998, 186.90002, 394.69998, 186.90002, 370.0);
			((GeneralPath)shape).curveTo(186.90002, 345.30002, 191.80002, 321.3, 201.40002, 298.7);
			((GeneralPath)shape).curveTo(210.70003, 276.80002, 224.00003, 257.2, 240.90002, 240.20001);
			((GeneralPath)shape).curveTo(257.80002, 223.30002, 277.50003, 210.00002, 299.40002, 200.70001);
			((GeneralPath)shape).curveTo(322.00003, 191.1, 346.00003, 186.20001, 370.7, 186.20001);
			((GeneralPath)shape).lineTo(722.7, 186.2);
			((GeneralPath)shape).moveTo(722.7, 170.0);
			((GeneralPath)shape).lineTo(370.7, 170.0);
			((GeneralPath)shape).curveTo(260.7, 170.0, 170.70001, 260.0, 170.70001, 370.0);
			((GeneralPath)shape).lineTo(170.70001, 370.0);
			((GeneralPath)shape).curveTo(170.70001, 480.0, 260.7, 570.0, 370.7, 570.0);
			((GeneralPath)shape).lineTo(722.7, 570.0);
			((GeneralPath)shape).curveTo(832.7, 570.0, 922.7, 480.0, 922.7, 370.0);
			((GeneralPath)shape).lineTo(922.7, 370.0);
			((GeneralPath)shape).curveTo(922.7, 260.0, 832.7, 170.0, 722.7, 170.0);
			((GeneralPath)shape).lineTo(722.7, 170.0);
			((GeneralPath)shape).closePath();
			// This dark color is also used by the three fills that follow, because none of them
			// sets its own color.
			g.setColor(0x3c4043);
			g.fillShape(shape);

			// A closed outer contour with a second inner contour that forms a hole inside the
			// glyph.
			shape = new GeneralPath();
			((GeneralPath)shape).moveTo(529.3, 384.2);
			((GeneralPath)shape).lineTo(529.3, 444.7);
			((GeneralPath)shape).lineTo(510.09998, 444.7);
			((GeneralPath)shape).lineTo(510.09998, 295.3);
			((GeneralPath)shape).lineTo(561.0, 295.3);
			((GeneralPath)shape).curveTo(573.9, 295.3, 584.9, 299.59998, 593.9, 308.19998);
			((GeneralPath)shape).curveTo(603.10004, 316.8, 607.7, 327.3, 607.7, 339.69998);
			((GeneralPath)shape).curveTo(607.7, 352.4, 603.10004, 362.9, 593.9, 371.4);
			((GeneralPath)shape).curveTo(585.0, 379.9, 574.0, 384.1, 561.0, 384.1);
			((GeneralPath)shape).lineTo(529.3, 384.1);
			((GeneralPath)shape).lineTo(529.3, 384.2);
			((GeneralPath)shape).closePath();
			((GeneralPath)shape).moveTo(529.3, 313.7);
			((GeneralPath)shape).lineTo(529.3, 365.80002);
			((GeneralPath)shape).lineTo(561.39996, 365.80002);
			((GeneralPath)shape).curveTo(568.99994, 365.80002, 575.39996, 363.2, 580.39996, 358.1);
			((GeneralPath)shape).curveTo(585.49994, 353.0, 588.1, 346.80002, 588.1, 339.80002);
			((GeneralPath)shape).curveTo(588.1, 332.90002, 585.5, 326.80002, 580.39996, 321.7);
			((GeneralPath)shape).curveTo(575.39996, 316.40002, 569.1, 313.80002, 561.39996, 313.80002);
			((GeneralPath)shape).lineTo(529.3, 313.80002);
			((GeneralPath)shape).lineTo(529.3, 313.7);
			((GeneralPath)shape).closePath();
			g.fillShape(shape);

			// Again an outer outline followed by an inner contour that leaves a hole.
			shape = new GeneralPath();
			((GeneralPath)shape).moveTo(657.9, 339.1);
			((GeneralPath)shape).curveTo(672.10004, 339.1, 683.30005, 342.9, 691.5, 350.5);
			((GeneralPath)shape).curveTo(699.7, 358.1, 703.8, 368.5, 703.8, 381.7);
			((GeneralPath)shape).lineTo(703.8, 444.7);
			((GeneralPath)shape).lineTo(685.5, 444.7);
			((GeneralPath)shape).lineTo(685.5, 430.5);
			((GeneralPath)shape).lineTo(684.7, 430.5);
			((GeneralPath)shape).curveTo(676.8, 442.2, 666.2, 448.0, 653.0, 448.0);
			((GeneralPath)shape).curveTo(641.7, 448.0, 632.3, 444.7, 624.7, 438.0);
			((GeneralPath)shape).curveTo(617.10004, 431.3, 613.3, 423.0, 613.3, 413.0);
			((GeneralPath)shape).curveTo(613.3, 402.4, 617.3, 394.0, 625.3, 387.8);
			((GeneralPath)shape).curveTo(633.3, 381.5, 644.0, 378.4, 657.3, 378.4);
			((GeneralPath)shape).curveTo(668.7, 378.4, 678.1, 380.5, 685.39996, 384.69998);
			((GeneralPath)shape).lineTo(685.39996, 380.3);
			((GeneralPath)shape).curveTo(685.39996, 373.59998, 682.8, 368.0, 677.49994, 363.3);
			((GeneralPath)shape).curveTo(672.19995, 358.59998, 665.99994, 356.3, 658.89996, 356.3);
			((GeneralPath)shape).curveTo(648.19995, 356.3, 639.69995, 360.8, 633.49994, 369.9);
			((GeneralPath)shape).lineTo(616.5999, 359.3);
			((GeneralPath)shape).curveTo(625.9, 345.8, 639.7, 339.1, 657.9, 339.1);
			((GeneralPath)shape).closePath();
			((GeneralPath)shape).moveTo(633.1, 413.3);
			((GeneralPath)shape).curveTo(633.1, 418.3, 635.19995, 422.5, 639.5, 425.8);
			((GeneralPath)shape).curveTo(643.7, 429.09998, 648.7, 430.8, 654.4, 430.8);
			((GeneralPath)shape).curveTo(662.5, 430.8, 669.7, 427.8, 676.0, 421.8);
			((GeneralPath)shape).curveTo(682.3, 415.8, 685.5, 408.8, 685.5, 400.69998);
			((GeneralPath)shape).curveTo(679.5, 395.99997, 671.2, 393.59998, 660.5, 393.59998);
			((GeneralPath)shape).curveTo(652.7, 393.59998, 646.2, 395.49997, 641.0, 399.19998);
			((GeneralPath)shape).curveTo(635.7, 403.1, 633.1, 407.8, 633.1, 413.3);
			((GeneralPath)shape).closePath();
			g.fillShape(shape);

			shape = new GeneralPath();
			((GeneralPath)shape).moveTo(808.2, 342.4);
			((GeneralPath)shape).lineTo(744.2, 489.59998);
			((GeneralPath)shape).lineTo(724.4, 489.59998);
			((GeneralPath)shape).lineTo(748.2, 438.09998);
			((GeneralPath)shape).lineTo(706.0, 342.4);
			((GeneralPath)shape).lineTo(726.9, 342.4);
			((GeneralPath)shape).lineTo(757.30005, 415.8);
			((GeneralPath)shape).lineTo(757.7001, 415.8);
			((GeneralPath)shape).lineTo(787.30005, 342.4);
			((GeneralPath)shape).lineTo(808.2, 342.4);
			((GeneralPath)shape).closePath();
			g.fillShape(shape);

			shape = new GeneralPath();
			((GeneralPath)shape).moveTo(452.93, 372.0);
			((GeneralPath)shape).curveTo(452.93,365.74,452.37,359.75,451.33,353.99);
			((GeneralPath)shape).lineTo(370.84998,353.99);
			((GeneralPath)shape).lineTo(370.84998,386.99);
			((GeneralPath)shape).lineTo(417.2,387.0);
			((GeneralPath)shape).curveTo(415.32,397.98,409.27002,407.34,400.0,413.58);
			((GeneralPath)shape).lineTo(400.0,434.99);
			((GeneralPath)shape).lineTo(427.59,434.99);
			((GeneralPath)shape).curveTo(443.7,420.08,452.93,398.04,452.93,372.0);
			((GeneralPath)shape).closePath();
			// Each of the last four paths sets its own color immediately before its fill.
			g.setColor(0x4285f4);
			g.fillShape(shape);

			shape = new GeneralPath();
			((GeneralPath)shape).moveTo(400.01, 413.58);
			((GeneralPath)shape).curveTo(392.33002, 418.75998, 382.44, 421.78998, 370.87, 421.78998);
			((GeneralPath)shape).curveTo(348.52, 421.78998, 329.56, 406.72998, 322.77, 386.43);
			((GeneralPath)shape).lineTo(294.31, 386.43);
			((GeneralPath)shape).lineTo(294.31, 408.50998);
			((GeneralPath)shape).curveTo(308.41, 436.49, 337.39, 455.68997, 370.87, 455.68997);
			((GeneralPath)shape).curveTo(394.01, 455.68997, 413.45, 448.08, 427.6, 434.97998);
			((GeneralPath)shape).lineTo(400.01, 413.58);
			((GeneralPath)shape).closePath();
			g.setColor(0x34a853);
			g.fillShape(shape);

			shape = new GeneralPath();
			((GeneralPath)shape).moveTo(320.09, 370.05);
			((GeneralPath)shape).curveTo(320.09, 364.34998, 321.04, 358.84, 322.77, 353.65997);
			((GeneralPath)shape).lineTo(322.77, 331.58);
			((GeneralPath)shape).lineTo(294.31, 331.58);
			((GeneralPath)shape).curveTo(288.48, 343.15, 285.2, 356.21, 285.2, 370.05);
			((GeneralPath)shape).curveTo(285.2, 383.88998, 288.49002, 396.94998, 294.31, 408.52);
			((GeneralPath)shape).lineTo(322.77, 386.44);
			((GeneralPath)shape).curveTo(321.04, 381.26, 320.09, 375.75, 320.09, 370.05);
			((GeneralPath)shape).closePath();
			g.setColor(0xfabb05);
			g.fillShape(shape);

			shape = new GeneralPath();
			((GeneralPath)shape).moveTo(370.87, 318.3);
			((GeneralPath)shape).curveTo(383.5, 318.3, 394.81, 322.65, 403.74, 331.15);
			((GeneralPath)shape).lineTo(428.19, 306.72);
			((GeneralPath)shape).curveTo(413.34, 292.89, 393.98, 284.4, 370.87, 284.4);
			((GeneralPath)shape).curveTo(337.4, 284.4, 308.41, 303.6, 294.31, 331.58);
			((GeneralPath)shape).lineTo(322.77, 353.65997);
			((GeneralPath)shape).curveTo(329.56, 333.36, 348.52, 318.3, 370.87, 318.3);
			((GeneralPath)shape).closePath();
			g.setColor(0xe94235);
			g.fillShape(shape);

		} g.setTransform(transformations.pop());
		
		// Restores the alpha read at entry, so any alpha change made during painting does not leak
		// to the caller.
		g.setAlpha(origAlpha);	
	}

	
	/**
	 * The Painter entry point; it stretches the picture to fill the given rectangle exactly,
	 * without keeping the aspect ratio.
	 */
	@Override
	public void paint(Graphics g, Rectangle rect) {
		drawImage(g, null, rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());		
	}
}
