/*
 * Draws a fixed vector picture, built from filled paths in a 166 by 106 unit space, as a scalable
 * Codename One image and painter. Width and height are the only size state: the constructors and
 * scale set them, and fixAspectRatio turns a -1 on one side into a value that keeps the 166:106
 * ratio. Every drawing route (the Image drawImage overloads, the Painter paint method and toImage)
 * ends in the six-argument drawImage. That method folds the target position and a per-axis scale
 * into the Graphics transform, calls the static paint to fill the paths, and then restores the
 * previous transform and translation.
 */
package com.selnoto.one.svg;

import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.Painter;
import com.codename1.ui.Transform;
import com.codename1.ui.geom.GeneralPath;
import com.codename1.ui.geom.Rectangle;
import com.codename1.ui.geom.Shape;

import java.util.LinkedList;

/**
 * Holds no native image data, since super receives null, so its pixels exist only as drawing calls
 * made each time the image is painted.
 */
public class ApplePay extends Image implements Painter {
    
    /**
     * Target size in pixels. The path is stretched to these on each axis separately, so any size
     * other than the 166:106 ratio distorts the drawing.
     */
    private int width, height;
    
    /**
     * Scratch transforms reused on every draw instead of being allocated each time. They are
     * instance state, so one draw on an instance must finish before another starts on the same
     * instance.
     */
    private Transform savedTransform = Transform.makeIdentity();
    private Transform transform = Transform.makeIdentity();

    /**
     * Uses the path box itself as the size, so the drawing renders at one path unit per pixel.
     */
    public ApplePay() {
        super(null);
        width = getOrigWidth();
        height = getOrigHeight();
    }

    /**
     * Either side may be -1 to have it derived from the other. For example, (-1, 53) becomes 83 by
     * 53.
     */
    public ApplePay(int width, int height) {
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
     * Resizes this instance in place, unlike scaled, which leaves this instance unchanged and
     * returns a new one.
     */
    @Override
    public void scale(int width, int height) {
        this.width = width;
        this.height = height;
        fixAspectRatio();
    }

    @Override
    public ApplePay scaled(int width, int height) {
        ApplePay scaledImage = new ApplePay(width, height);
        scaledImage.fixAspectRatio();
        return scaledImage;
    }

    /**
     * Rasterizes the drawing into a mutable image of the current width and height, started with
     * fill color 0, by drawing at the origin at full size.
     */
    public Image toImage() {
        Image image = Image.createImage(width, height, 0);
        Graphics g = image.getGraphics();
        drawImage(g, null, 0, 0, width, height);                    
        return image;
    }
    
    /**
     * Only a side equal to -1 is derived, and height is checked after width. With width 332 and
     * height -1, the ratio is 106/166, about 0.6386, and height becomes round(332 * 0.6386) = 212.
     * Sides with any other value are left as given.
     */
    private void fixAspectRatio() {
        if(width == -1) {
            float ar = (float)getOrigWidth() / (float)getOrigHeight();
            width = Math.round((float)height * ar);
        }
        if(height == -1) {
            float ar = (float)getOrigHeight() / (float)getOrigWidth();
            height = Math.round((float)width * ar);
        }
    }

       
    @Override
    public Image fill(int width, int height) {
        return new ApplePay(width, height);
    }

    @Override
    public Image applyMask(Object mask) {
        return new ApplePay(width, height);
    }

    @Override
    public boolean isAnimation() {
        return true;
    }

    /**
     * Returning true makes the framework paint this image through drawImage, which is the only way
     * it can render, since it has no native image behind it.
     */
    @Override
    public boolean requiresDrawImage() {
        return true;
    }

    /**
     * Draws at the current size by delegating to the overload that takes an explicit size.
     */
    @Override
    protected void drawImage(Graphics g, Object nativeGraphics, int x, int y) {
        drawImage(g, nativeGraphics, x, y, width, height);
    }

    /**
     * The translation that Graphics carries is moved into the transform, and the scale maps the
     * 166 by 106 path box onto w by h. The Graphics translation and transform are both restored
     * afterwards, so callers see no change in state.
     */
    @Override
    protected void drawImage(Graphics g, Object nativeGraphics, int x, int y, int w, int h) {  
        // The translation is read and cleared first because it is added back below as part of the
        // transform, and keeping it would shift the drawing a second time.
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        g.translate(-tx, -ty);
        
        // The current transform is copied so scaling is layered on top of any transform the caller
        // already set, rather than replacing it.
        g.getTransform(savedTransform);
        transform.setTransform(savedTransform);
        // Ratios are computed per axis. For example, w = 83 and h = 53 give 0.5 on both axes, so
        // the path's far corner near (165.5, 106) lands near (x + 82.8, y + 53).
        float hRatio = (float)w / (float)getOrigWidth();
        float vRatio = (float)h / (float)getOrigHeight();
        // Translating before scaling keeps the offset in pixels. If the order were swapped, the
        // offset would be multiplied by the ratios as well.
        transform.translate(tx + x, ty + y);
        transform.scale(hRatio, vRatio);
        g.setTransform(transform);

        paint(g);

        // Restores in reverse order: first the transform, then the translation that was cleared at
        // the start.
        g.setTransform(savedTransform);
        g.translate(tx, ty);
    } 

    /**
     * Fills each path in path units, leaving it to the transform set by the caller to place and
     * size them. The color is set before the first fill and changed only where the next shapes
     * need a different one, so each fillShape uses the last color set.
     */
    private static void paint(Graphics g) {
        int origAlpha = g.getAlpha();
        g.setAntiAliased(true);
        g.setAntiAliasedText(true);
        new LinkedList<>();
        // Outer shape: a rectangle with rounded corners that covers nearly the whole 166 by 106
        // box, from 0 to about 165.5 across and 0 to about 106 down.
        Shape shape = new GeneralPath();
        ((GeneralPath)shape).moveTo(150.69807, 0.0);
        ((GeneralPath)shape).lineTo(14.82318, 0.0);
        ((GeneralPath)shape).curveTo(14.25728, 0.0, 13.69038, 0.0, 13.12549, 0.0033);
        ((GeneralPath)shape).curveTo(12.64798, 0.0067, 12.17158, 0.012, 11.69518, 0.025);
        ((GeneralPath)shape).curveTo(10.656179, 0.0531, 9.60828, 0.1144, 8.58228, 0.2988);
        ((GeneralPath)shape).curveTo(7.5398803, 0.4864, 6.5698805, 0.7924, 5.62358, 1.2742);
        ((GeneralPath)shape).curveTo(4.69328, 1.7472999, 3.84158, 2.3660998, 3.1034899, 3.1044998);
        ((GeneralPath)shape).curveTo(2.3650799, 3.8428998, 1.7462798, 4.6932, 1.2732799, 5.6245);
        ((GeneralPath)shape).curveTo(0.7913799, 6.5708, 0.4851799, 7.5410995, 0.29887992, 8.5843);
        ((GeneralPath)shape).curveTo(0.113489926, 9.6105995, 0.051779926, 10.6583, 0.023779929, 11.6962);
        ((GeneralPath)shape).curveTo(0.010979929, 12.172601, 0.0054899286, 12.649, 0.0023799278, 13.1253);
        ((GeneralPath)shape).curveTo(-0.0009200722, 13.691401, 0.0001799278, 14.2571, 0.0001799278, 14.824201);
        ((GeneralPath)shape).lineTo(0.0001799278, 91.142);
        ((GeneralPath)shape).curveTo(0.0001799278, 91.7091, -0.0009200722, 92.27381, 0.0023799278, 92.84101);
        ((GeneralPath)shape).curveTo(0.0054899277, 93.317314, 0.010979928, 93.79371, 0.023779929, 94.27011);
        ((GeneralPath)shape).curveTo(0.05177993, 95.3071, 0.113489926, 96.3548, 0.29887992, 97.3808);
        ((GeneralPath)shape).curveTo(0.4851799, 98.4244, 0.7913799, 99.394295, 1.2732799, 100.3407);
        ((GeneralPath)shape).curveTo(1.74628, 101.271996, 2.3650799, 102.1234, 3.1034899, 102.860695);
        ((GeneralPath)shape).curveTo(3.84158, 103.600296, 4.6932797, 104.218994, 5.62358, 104.690895);
        ((GeneralPath)shape).curveTo(6.56988, 105.173996, 7.53988, 105.480095, 8.58228, 105.667595);
        ((GeneralPath)shape).curveTo(9.60828, 105.85079, 10.65618, 105.91319, 11.69518, 105.94129);
        ((GeneralPath)shape).curveTo(12.17158, 105.952095, 12.64798, 105.95849, 13.12549, 105.96069);
        ((GeneralPath)shape).curveTo(13.69038, 105.965096, 14.25728, 105.965096, 14.82318, 105.965096);
        ((GeneralPath)shape).lineTo(150.69807, 105.965096);
        ((GeneralPath)shape).curveTo(151.26297, 105.965096, 151.82988, 105.965096, 152.39467, 105.96069);
        ((GeneralPath)shape).curveTo(152.87108, 105.958496, 153.34749, 105.952095, 153.82607, 105.94129);
        ((GeneralPath)shape).curveTo(154.86287, 105.91319, 155.91057, 105.85079, 156.93907, 105.667595);
        ((GeneralPath)shape).curveTo(157.98007, 105.480095, 158.95027, 105.173996, 159.89667, 104.690895);
        ((GeneralPath)shape).curveTo(160.82797, 104.218994, 161.67717, 103.600296, 162.41678, 102.860695);
        ((GeneralPath)shape).curveTo(163.15398, 102.1234, 163.77277, 101.271996, 164.24698, 100.3407);
        ((GeneralPath)shape).curveTo(164.72997, 99.394295, 165.03587, 98.4244, 165.22127, 97.3808);
        ((GeneralPath)shape).curveTo(165.40677, 96.3548, 165.46696, 95.3071, 165.49507, 94.27011);
        ((GeneralPath)shape).curveTo(165.50807, 93.79371, 165.51448, 93.317314, 165.51668, 92.84101);
        ((GeneralPath)shape).curveTo(165.52107, 92.27381, 165.52107, 91.709114, 165.52107, 91.142);
        ((GeneralPath)shape).lineTo(165.52107, 14.8242);
        ((GeneralPath)shape).curveTo(165.52107, 14.2571, 165.52107, 13.6914, 165.51668, 13.125299);
        ((GeneralPath)shape).curveTo(165.51448, 12.648999, 165.50807, 12.1726, 165.49507, 11.696199);
        ((GeneralPath)shape).curveTo(165.46696, 10.658299, 165.40677, 9.6105995, 165.22127, 8.584299);
        ((GeneralPath)shape).curveTo(165.03587, 7.541099, 164.72997, 6.570799, 164.24698, 5.6244993);
        ((GeneralPath)shape).curveTo(163.77277, 4.693199, 163.15398, 3.8428993, 162.41678, 3.1044993);
        ((GeneralPath)shape).curveTo(161.67717, 2.3660994, 160.82797, 1.7472993, 159.89667, 1.2741994);
        ((GeneralPath)shape).curveTo(158.95027, 0.7923994, 157.98007, 0.48639935, 156.93907, 0.2987994);
        ((GeneralPath)shape).curveTo(155.91057, 0.11439939, 154.86287, 0.053099394, 153.82607, 0.02499941);
        ((GeneralPath)shape).curveTo(153.34749, 0.01199941, 152.87108, 0.0066994093, 152.39467, 0.0032994095);
        ((GeneralPath)shape).curveTo(151.82988, 0.0, 151.26297, 0.0, 150.69807, 0.0);
        ((GeneralPath)shape).lineTo(150.69807, 0.0);
        ((GeneralPath)shape).closePath();
        // Color 0 fills the outer rounded rectangle, which is drawn first so the later shapes
        // cover it.
        g.setColor(0);
        g.fillShape(shape);
        // Inner rounded rectangle, inset by about 3.53 units on every side. When drawn over the
        // outer shape, it leaves only a border band of the outer shape's color.
        shape = new GeneralPath();
        ((GeneralPath)shape).moveTo(150.69807, 3.532);
        ((GeneralPath)shape).lineTo(152.36957, 3.5352);
        ((GeneralPath)shape).curveTo(152.82237, 3.5384002, 153.27518, 3.5433002, 153.73048, 3.5557);
        ((GeneralPath)shape).curveTo(154.52249, 3.5771, 155.44897, 3.6200001, 156.31258, 3.7748);
        ((GeneralPath)shape).curveTo(157.06328, 3.91, 157.69287, 4.1156, 158.29707, 4.4232);
        ((GeneralPath)shape).curveTo(158.89357, 4.7263002, 159.44008, 5.1235, 159.91727, 5.6000004);
        ((GeneralPath)shape).curveTo(160.39627, 6.0797005, 160.79398, 6.6271005, 161.10107, 7.2302003);
        ((GeneralPath)shape).curveTo(161.40697, 7.8297005, 161.61127, 8.456301, 161.74567, 9.212501);
        ((GeneralPath)shape).curveTo(161.90007, 10.066701, 161.94276, 10.995701, 161.96448, 11.792601);
        ((GeneralPath)shape).curveTo(161.97667, 12.242401, 161.98267, 12.692201, 161.98488, 13.1527);
        ((GeneralPath)shape).curveTo(161.98917, 13.7096, 161.98907, 14.2662, 161.98907, 14.824201);
        ((GeneralPath)shape).lineTo(161.98907, 91.142);
        ((GeneralPath)shape).curveTo(161.98907, 91.7, 161.98917, 92.2556, 161.98477, 92.8244);
        ((GeneralPath)shape).curveTo(161.98267, 93.2741, 161.97667, 93.7239, 161.96437, 94.1745);
        ((GeneralPath)shape).curveTo(161.94276, 94.9702, 161.90007, 95.8987, 161.74377, 96.763);
        ((GeneralPath)shape).curveTo(161.61127, 97.508804, 161.40707, 98.1355, 161.09949, 98.738);
        ((GeneralPath)shape).curveTo(160.79327, 99.3396, 160.39618, 99.8864, 159.91927, 100.3631);
        ((GeneralPath)shape).curveTo(159.43938, 100.8431, 158.89467, 101.2391, 158.29108, 101.545);
        ((GeneralPath)shape).curveTo(157.69138, 101.8511, 157.06287, 102.05651, 156.31956, 102.1903);
        ((GeneralPath)shape).curveTo(155.43848, 102.3473, 154.47318, 102.3905, 153.74617, 102.4102);
        ((GeneralPath)shape).curveTo(153.28877, 102.4205, 152.83357, 102.42669, 152.36728, 102.4289);
        ((GeneralPath)shape).curveTo(151.81157, 102.433205, 151.25388, 102.433105, 150.69807, 102.433105);
        ((GeneralPath)shape).lineTo(14.82318, 102.433105);
        ((GeneralPath)shape).curveTo(14.815781, 102.433105, 14.80858, 102.433105, 14.80108, 102.433105);
        ((GeneralPath)shape).curveTo(14.251679, 102.433105, 13.7011795, 102.433105, 13.14178, 102.4288);
        ((GeneralPath)shape).curveTo(12.68568, 102.42669, 12.23058, 102.4206, 11.79058, 102.4106);
        ((GeneralPath)shape).curveTo(11.04698, 102.390495, 10.0810795, 102.3474, 9.20718, 102.1913);
        ((GeneralPath)shape).curveTo(8.45749, 102.056496, 7.82898, 101.8511, 7.22138, 101.541);
        ((GeneralPath)shape).curveTo(6.6234903, 101.2378, 6.0791802, 100.8422, 5.59908, 100.3613);
        ((GeneralPath)shape).curveTo(5.12268, 99.8857, 4.72678, 99.3406, 4.42068, 98.7381);
        ((GeneralPath)shape).curveTo(4.11428, 98.1362, 3.90928, 97.5076, 3.77449, 96.7529);
        ((GeneralPath)shape).curveTo(3.61868, 95.8903, 3.57588, 94.9655, 3.55449, 94.1752);
        ((GeneralPath)shape).curveTo(3.5422802, 93.7227, 3.5371802, 93.2703, 3.53428, 92.8205);
        ((GeneralPath)shape).lineTo(3.5320802, 91.4926);
        ((GeneralPath)shape).lineTo(3.53218, 91.142);
        ((GeneralPath)shape).lineTo(3.53218, 14.8242);
        ((GeneralPath)shape).lineTo(3.5320802, 14.473599);
        ((GeneralPath)shape).lineTo(3.5341802, 13.1484995);
        ((GeneralPath)shape).curveTo(3.5371802, 12.695999, 3.5422802, 12.2436, 3.55449, 11.791499);
        ((GeneralPath)shape).curveTo(3.57588, 11.000399, 3.61868, 10.075199, 3.7757802, 9.205399);
        ((GeneralPath)shape).curveTo(3.9093802, 8.457499, 4.11428, 7.8288984, 4.4222803, 7.2239985);
        ((GeneralPath)shape).curveTo(4.7259803, 6.6260986, 5.1225805, 6.0802984, 5.60149, 5.6014986);
        ((GeneralPath)shape).curveTo(6.0784903, 5.1242986, 6.62458, 4.7275987, 7.22628, 4.4215984);
        ((GeneralPath)shape).curveTo(7.82738, 4.1154985, 8.45708, 3.9099984, 9.20678, 3.7750983);
        ((GeneralPath)shape).curveTo(10.0705805, 3.6198983, 10.997681, 3.5770984, 11.79168, 3.5555983);
        ((GeneralPath)shape).curveTo(12.24428, 3.5432982, 12.69688, 3.5383983, 13.14608, 3.5352983);
        ((GeneralPath)shape).lineTo(14.82318, 3.5319984);
        ((GeneralPath)shape).lineTo(150.69807, 3.5319984);
        // Color 16777215, RGB 0xFFFFFF, gives the inner area white, which the remaining shapes are
        // drawn on.
        g.setColor(16777215);
        g.fillShape(shape);
        // Small closed shape, drawn on the white inner area.
        shape = new GeneralPath();
        ((GeneralPath)shape).moveTo(45.1862, 35.64053);
        ((GeneralPath)shape).curveTo(46.60344, 33.86787, 47.56517, 31.487709, 47.31152, 29.05547);
        ((GeneralPath)shape).curveTo(45.23688, 29.15863, 42.70518, 30.42418, 41.23945, 32.19823);
        ((GeneralPath)shape).curveTo(39.923378, 33.71743, 38.75855, 36.19725, 39.062218, 38.52753);
        ((GeneralPath)shape).curveTo(41.39111, 38.72954, 43.71785, 37.36345, 45.1862, 35.64053);
        // Sets the color back to 0 for this shape and every shape after it.
        g.setColor(0);
        g.fillShape(shape);
        // Larger closed shape, filled with the same color just set.
        shape = new GeneralPath();
        ((GeneralPath)shape).moveTo(47.28506, 38.98252);
        ((GeneralPath)shape).curveTo(43.90295, 38.78106, 41.027332, 40.90203, 39.4122, 40.90203);
        ((GeneralPath)shape).curveTo(37.79618, 40.90203, 35.32289, 39.08404, 32.64782, 39.13304);
        ((GeneralPath)shape).curveTo(29.16605, 39.18418, 25.93537, 41.1528, 24.16852, 44.283833);
        ((GeneralPath)shape).curveTo(20.53441, 50.547432, 23.20948, 59.838543, 26.74346, 64.939896);
        ((GeneralPath)shape).curveTo(28.45964, 67.4637, 30.52793, 70.242584, 33.25322, 70.14277);
        ((GeneralPath)shape).curveTo(35.82816, 70.041725, 36.83743, 68.47545, 39.96738, 68.47545);
        ((GeneralPath)shape).curveTo(43.09503, 68.47545, 44.00417, 70.14277, 46.7299, 70.09226);
        ((GeneralPath)shape).curveTo(49.55655, 70.041725, 51.32371, 67.5672, 53.03987, 65.04094);
        ((GeneralPath)shape).curveTo(55.00865, 62.16394, 55.8146, 59.38596, 55.86529, 59.23346);
        ((GeneralPath)shape).curveTo(55.81459, 59.18295, 50.41471, 57.11142, 50.364643, 50.89988);
        ((GeneralPath)shape).curveTo(50.313663, 45.698868, 54.604153, 43.22498, 54.806084, 43.07156);
        ((GeneralPath)shape).curveTo(52.3832, 39.4881, 48.5975, 39.08404, 47.28506, 38.98252);
        g.fillShape(shape);
        // Holds two closed subpaths, the second lying inside the first.
        shape = new GeneralPath();
        ((GeneralPath)shape).moveTo(76.73385, 31.94381);
        ((GeneralPath)shape).curveTo(84.08481, 31.94381, 89.20355, 37.01089, 89.20355, 44.38818);
        ((GeneralPath)shape).curveTo(89.20355, 51.79181, 83.979485, 56.88522, 76.54952, 56.88522);
        ((GeneralPath)shape).lineTo(68.4106, 56.88522);
        ((GeneralPath)shape).lineTo(68.4106, 69.8284);
        ((GeneralPath)shape).lineTo(62.530228, 69.8284);
        ((GeneralPath)shape).lineTo(62.530228, 31.943798);
        ((GeneralPath)shape).lineTo(76.73385, 31.943798);
        ((GeneralPath)shape).closePath();
        ((GeneralPath)shape).moveTo(68.41059, 51.9493);
        ((GeneralPath)shape).lineTo(75.15791, 51.9493);
        ((GeneralPath)shape).curveTo(80.277664, 51.9493, 83.19151, 49.19294, 83.19151, 44.41451);
        ((GeneralPath)shape).curveTo(83.19151, 39.63659, 80.277664, 36.90606, 75.18424, 36.90606);
        ((GeneralPath)shape).lineTo(68.41059, 36.90606);
        ((GeneralPath)shape).lineTo(68.41059, 51.9493);
        ((GeneralPath)shape).closePath();
        g.fillShape(shape);
        // Again holds two closed subpaths, the second lying inside the first.
        shape = new GeneralPath();
        ((GeneralPath)shape).moveTo(90.73997, 61.97864);
        ((GeneralPath)shape).curveTo(90.73997, 57.14754, 94.44179, 54.18103, 101.0058, 53.81338);
        ((GeneralPath)shape).lineTo(108.56641, 53.36724);
        ((GeneralPath)shape).lineTo(108.56641, 51.240852);
        ((GeneralPath)shape).curveTo(108.56641, 48.169003, 106.49218, 46.33126, 103.02736, 46.33126);
        ((GeneralPath)shape).curveTo(99.74485, 46.33126, 97.696945, 47.90618, 97.19865, 50.37439);
        ((GeneralPath)shape).lineTo(91.8429, 50.37439);
        ((GeneralPath)shape).curveTo(92.15789, 45.3858, 96.410675, 41.71032, 103.237, 41.71032);
        ((GeneralPath)shape).curveTo(109.931656, 41.71032, 114.21077, 45.25464, 114.21077, 50.7942);
        ((GeneralPath)shape).lineTo(114.21077, 69.828415);
        ((GeneralPath)shape).lineTo(108.77605, 69.828415);
        ((GeneralPath)shape).lineTo(108.77605, 65.286476);
        ((GeneralPath)shape).lineTo(108.64539, 65.286476);
        ((GeneralPath)shape).curveTo(107.04414, 68.35833, 103.55199, 70.30089, 99.92916, 70.30089);
        ((GeneralPath)shape).curveTo(94.52078, 70.30088, 90.73997, 66.94038, 90.73997, 61.97864);
        ((GeneralPath)shape).closePath();
        ((GeneralPath)shape).moveTo(108.56641, 59.4846);
        ((GeneralPath)shape).lineTo(108.56641, 57.30555);
        ((GeneralPath)shape).lineTo(101.7664, 57.72536);
        ((GeneralPath)shape).curveTo(98.37957, 57.96185, 96.46334, 59.45827, 96.46334, 61.82115);
        ((GeneralPath)shape).curveTo(96.46334, 64.23619, 98.45857, 65.811615, 101.50409, 65.811615);
        ((GeneralPath)shape).curveTo(105.46823, 65.81161, 108.56641, 63.08108, 108.56641, 59.4846);
        ((GeneralPath)shape).closePath();
        g.fillShape(shape);
        // Last shape: a single closed subpath.
        shape = new GeneralPath();
        ((GeneralPath)shape).moveTo(119.34167, 79.9889);
        ((GeneralPath)shape).lineTo(119.34167, 75.3943);
        ((GeneralPath)shape).curveTo(119.76096, 75.49913, 120.70592, 75.49913, 121.178894, 75.49913);
        ((GeneralPath)shape).curveTo(123.80409, 75.49913, 125.22202, 74.39668, 126.087975, 71.56133);
        ((GeneralPath)shape).curveTo(126.087975, 71.50866, 126.58729, 69.88108, 126.58729, 69.85475);
        ((GeneralPath)shape).lineTo(116.61113, 42.20913);
        ((GeneralPath)shape).lineTo(122.75381, 42.20913);
        ((GeneralPath)shape).lineTo(129.73813, 64.68284);
        ((GeneralPath)shape).lineTo(129.84245, 64.68284);
        ((GeneralPath)shape).lineTo(136.82678, 42.20913);
        ((GeneralPath)shape).lineTo(142.81248, 42.20913);
        ((GeneralPath)shape).lineTo(132.46765, 71.27217);
        ((GeneralPath)shape).curveTo(130.10579, 77.96734, 127.37525, 80.12006, 121.65188, 80.12006);
        ((GeneralPath)shape).curveTo(121.17891, 80.12006, 119.76098, 80.06739, 119.34167, 79.9889);
        ((GeneralPath)shape).closePath();
        g.fillShape(shape);
        // Sets back the alpha that was read on entry. The anti-aliasing flags set above are not
        // restored.
        g.setAlpha(origAlpha);
    }
    
    /**
     * Origin of the path coordinate space. All shapes are drawn relative to (0, 0).
     */
    public static int getOrigX() {
        return 0;
    }

    public static int getOrigY() {
        return 0;
    }

    /**
     * Width of the path box in path units. drawImage divides the target width by this, and
     * fixAspectRatio uses it to derive a missing side.
     */
    public static int getOrigWidth() {
        return 166;
    }

    /**
     * Height of the path box in path units, used the same way as the width for the vertical axis.
     */
    public static int getOrigHeight() {
        return 106;
    }


    /**
     * Painter entry point: draws the picture stretched to fill the given rectangle, in the
     * rectangle's own position and size, ignoring this instance's width and height.
     */
    @Override
    public void paint(Graphics g, Rectangle rect) {
        drawImage(g, null, rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    }
 }
