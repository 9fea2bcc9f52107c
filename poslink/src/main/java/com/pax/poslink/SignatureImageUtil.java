/*
 * Turns a signature given as caret-separated "x,y" points into a black-on-white image and writes
 * it with ImageIO. convertSignatureFile reads the points from a text file and may rename a path
 * ending in "sig"; writeSignatureImage takes the point string directly. Each hands the string to
 * its private renderer and then maps the format name to bmp, jpeg, jpg or png. Both renderers scan
 * the points once for their bounds to size the image, then scan again to draw segments between
 * consecutive pen-down points. Results are int codes: 0 written, -1 empty input, -2 empty output
 * path, -3 unknown format.
 */
package com.pax.poslink;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

final class SignatureImageUtil {

    /**
     * Returns before touching the file system when either path is empty. A read failure is
     * rethrown rather than turned into a code, and an IOException from ImageIO.write also
     * propagates to the caller.
     */
    static int convertSignatureFile(String inSignatureFile, String imageFormat, String outImageFile) throws IOException {
        if (inSignatureFile.length() == 0) {
            return -1;
        }
        if (outImageFile.length() == 0) {
            return -2;
        }

        File file = new File(inSignatureFile);
        InputStream is = null;
        BufferedReader reader = null;
        String tempString = "";
        try {
            is = new FileInputStream(file);
            // Each line is decoded as ISO-8859-1 and appended with its line terminator dropped, so
            // a point split across lines is rejoined: "10,20^3" followed by "0,40" becomes
            // "10,20^30,40".
            reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
            String line;
            while ((line = reader.readLine()) != null) {
                tempString += line;
            }
        } catch (Exception e) {
            // A read failure is logged and thrown.
            Log.exceptionLog(e);
            throw e;
        } finally {
            // Reader and stream are closed in separate try blocks, so a failure closing one still
            // lets the other close; close errors are only printed, never thrown.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String points = tempString;
        BufferedImage image = createSignatureImage(points);
        // Swap a trailing "sig" extension for the requested image format
        if (outImageFile.endsWith("sig")) {
            // Only the last three characters are replaced, with no dot check and with the format's
            // case kept: "sign.sig" with "png" becomes "sign.png". With an empty format it becomes
            // "sign." while the image is still written as bmp.
            outImageFile = outImageFile.substring(0, outImageFile.length() - 3) + imageFormat;
        }
        File out = new File(outImageFile);
        // Format matching ignores case, and an empty format falls back to bmp. Any other name
        // returns -3 after the image has been rendered but before anything is written.
        if (imageFormat.length() == 0 || imageFormat.toLowerCase().equals("bmp"))
            ImageIO.write(image, "bmp", out);
        else if (imageFormat.toLowerCase().equals("jpeg"))
            ImageIO.write(image, "jpeg", out);
        else if (imageFormat.toLowerCase().equals("jpg"))
            ImageIO.write(image, "jpg", out);
        else if (imageFormat.toLowerCase().equals("png"))
            ImageIO.write(image, "png", out);
        else
            return -3;
        return 0;
    }

    /**
     * Both loops stop before the final element of the split array, so it never contributes a point
     * to the bounds or a segment. A y of 65535 marks a pen lift and is left out of the bounds.
     */
    private static BufferedImage createSignatureImage(String points) {
        BufferedImage image;
        Graphics2D g;
        String[] pointsArray = points.split("\\^");

        List<Integer> xList = new ArrayList<>(pointsArray.length);
        List<Integer> yList = new ArrayList<>(pointsArray.length);
        // Malformed points are logged and skipped.
        for (int i = 0; i < pointsArray.length - 1; i++) {
            try {
                String point = pointsArray[i];
                int camma = point.indexOf(",");

                String x = point.substring(0, camma);
                String y = point.substring(camma + 1);
                if (Integer.parseInt(y) != 65535) {
                    xList.add(Integer.parseInt(x));
                    yList.add(Integer.parseInt(y));
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        }
        // The two lists are sorted independently, which breaks x-y pairing, but afterwards only
        // their first and last entries are read, as minimum and maximum. If no valid point was
        // collected, get(0) throws IndexOutOfBoundsException out of this method.
        Collections.sort(yList);
        Collections.sort(xList);
        int xMin = Integer.parseInt(xList.get(0).toString());
        int yMin = Integer.parseInt(yList.get(0).toString());
        // Width is the x span plus one plus a 10-pixel margin on each side: x from 100 to 250
        // gives 250 - 100 + 1 + 20 = 171, so 100 maps to pixel 10 and 250 to pixel 160, leaving 10
        // pixels before the right edge.
        int width = Integer.parseInt(xList.get(xList.size() - 1).toString()) - xMin + 1 + 20;
        int height = Integer.parseInt(yList.get(yList.size() - 1).toString()) - yMin + 1 + 20;

        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        g = image.createGraphics();
        g.setBackground(Color.white);
        g.clearRect(0, 0, width, height);
        g.setPaint(Color.black);

        // A segment is drawn between each consecutive pair where neither point is a pen lift.
        // Adding 10 and subtracting the minimum puts the lowest coordinate at pixel 10. Malformed
        // points are logged and skipped.
        for (int i = 1; i < pointsArray.length - 1; i++) {
            // Each iteration parses pointsArray[i - 1] as the start and pointsArray[i] as the end.
            // For "5,5^65535,65535^8,9^9,9^x" the first two pairs fail the pen-lift test and only
            // (8,9)-(9,9) is drawn.
            try {
            String tmpStr = pointsArray[i - 1];
            int camma = pointsArray[i - 1].indexOf(",");

            String pen_up_y = tmpStr.substring(camma + 1);
            String pen_up_x = tmpStr.substring(0, camma);
            if (Integer.parseInt(pen_up_y) != 65535) {
                int xStart = Integer.parseInt(pen_up_x) + 10 - xMin;
                int yStart = Integer.parseInt(pen_up_y) + 10 - yMin;
                tmpStr = pointsArray[i];
                camma = pointsArray[i].indexOf(",");
                pen_up_y = tmpStr.substring(camma + 1);
                pen_up_x = tmpStr.substring(0, camma);
                if (Integer.parseInt(pen_up_y) != 65535) {
                    int xEnd = Integer.parseInt(pen_up_x) + 10 - xMin;
                    int yEnd = Integer.parseInt(pen_up_y) + 10 - yMin;

                    g.drawLine(xStart, yStart, xEnd, yEnd);
                }
            }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        }
        g.dispose();
        image.flush();
        return image;
    }

    /**
     * Works like convertSignatureFile but takes the point string itself and leaves the output path
     * unchanged whatever its extension, returning the same codes.
     */
    static int writeSignatureImage(String signatureData, String imageFormat, String outImageFile) throws IOException {

        if (signatureData.length() == 0) {
            return -1;
        }
        if (outImageFile.length() == 0) {
            return -2;
        }

        String points = signatureData;
        BufferedImage image = createSignatureImageFromPoints(points);
        File out = new File(outImageFile);
        if (imageFormat.length() == 0 || imageFormat.toLowerCase().equals("bmp"))
            ImageIO.write(image, "bmp", out);
        else if (imageFormat.toLowerCase().equals("jpeg"))
            ImageIO.write(image, "jpeg", out);
        else if (imageFormat.toLowerCase().equals("jpg"))
            ImageIO.write(image, "jpg", out);
        else if (imageFormat.toLowerCase().equals("png"))
            ImageIO.write(image, "png", out);
        else
            return -3;
        return 0;
    }

    /**
     * Renders exactly as createSignatureImage does: same bounds pass, 10-pixel margin, pen-lift
     * test and unused final element.
     */
    private static BufferedImage createSignatureImageFromPoints(String points) {
        BufferedImage image;
        Graphics2D g;
        String[] pointsArray = points.split("\\^");

        List<Integer> xList = new ArrayList<>(pointsArray.length);
        List<Integer> yList = new ArrayList<>(pointsArray.length);
        for (int i = 0; i < pointsArray.length - 1; i++) {
            try {
                String point = pointsArray[i];
                int camma = point.indexOf(",");

                String x = point.substring(0, camma);
                String y = point.substring(camma + 1);
                if (Integer.parseInt(y) != 65535) {
                    xList.add(Integer.parseInt(x));
                    yList.add(Integer.parseInt(y));
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        }
        Collections.sort(yList);
        Collections.sort(xList);
        int xMin = Integer.parseInt(xList.get(0).toString());
        int yMin = Integer.parseInt(yList.get(0).toString());
        int width = Integer.parseInt(xList.get(xList.size() - 1).toString()) - xMin + 1 + 20;
        int height = Integer.parseInt(yList.get(yList.size() - 1).toString()) - yMin + 1 + 20;

        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        g = image.createGraphics();
        g.setBackground(Color.white);
        g.clearRect(0, 0, width, height);
        g.setPaint(Color.black);

        for (int i = 1; i < pointsArray.length - 1; i++) {
            try {
            String tmpStr = pointsArray[i - 1];
            int camma = pointsArray[i - 1].indexOf(",");

            String pen_up_y = tmpStr.substring(camma + 1);
            String pen_up_x = tmpStr.substring(0, camma);
            if (Integer.parseInt(pen_up_y) != 65535) {
                int xStart = Integer.parseInt(pen_up_x) + 10 - xMin;
                int yStart = Integer.parseInt(pen_up_y) + 10 - yMin;
                tmpStr = pointsArray[i];
                camma = pointsArray[i].indexOf(",");
                pen_up_y = tmpStr.substring(camma + 1);
                pen_up_x = tmpStr.substring(0, camma);
                if (Integer.parseInt(pen_up_y) != 65535) {
                    int xEnd = Integer.parseInt(pen_up_x) + 10 - xMin;
                    int yEnd = Integer.parseInt(pen_up_y) + 10 - yMin;

                    g.drawLine(xStart, yStart, xEnd, yEnd);
                }
            }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        }
        g.dispose();
        image.flush();
        return image;
    }
}
