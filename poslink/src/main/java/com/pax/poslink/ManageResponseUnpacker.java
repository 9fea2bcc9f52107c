package com.pax.poslink;

import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Unpacks the reply of a management command. Every reply carries code, version, result code and
 * result text; the replies below carry more:
 * <ul>
 * <li>A07 (SHOWDIALOG): button number</li>
 * <li>A09 (GETSIGNATURE): total length, length sent, signature data</li>
 * <li>A37 (INPUTTEXT): text</li>
 * <li>A57 (SHOWTEXTBOX): button number, signature status, signature data, text</li>
 * <li>A69 (SHOWDIALOGFORM): label selected</li>
 * </ul>
 * Signature data is saved to a file in sigSavePath, or in the app data folder when that is empty,
 * and its path goes to SigFileName.
 */
final class ManageResponseUnpacker {

    /**
     * @param type             the reply number (9 for A09)
     * @param fields           the reply fields, fields[0] being the reply code
     * @param r                receives the values
     * @param appDataFolder    the app data folder
     * @param sigSavePath      the folder for signature files, may be empty
     * @return 0, or -1 when the reply has fewer than 4 fields or the signature file cannot be
     * written
     */
    public int unpack(int type, String[] fields, ManageResponse r, String appDataFolder, String sigSavePath) {
        if (fields == null || fields.length < 4) {
            LogStaticWrapper.getLog().e("unpackManage, reply too short");
            return -1;
        }
        r.ResultCode = fields[2];
        r.ResultTxt = fields[3];

        switch (type) {
            case 7:
                r.ButtonNum = field(fields, 4);
                break;
            case 9:
                return saveSignature(field(fields, 6), r, appDataFolder, sigSavePath);
            case 37:
                r.Text = field(fields, 4);
                break;
            case 57:
                r.ButtonNum = field(fields, 4);
                r.SignStatus = field(fields, 5);
                r.Text = field(fields, 7);
                return saveSignature(field(fields, 6), r, appDataFolder, sigSavePath);
            case 69:
                r.LabelSelected = field(fields, 4);
                break;
            default:
                break;
        }
        return 0;
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    private static int saveSignature(String data, ManageResponse r, String appDataFolder, String sigSavePath) {
        if (data.isEmpty()) {
            return 0;
        }
        String folder = StringUtils.isEmpty(sigSavePath) ? appDataFolder : sigSavePath;
        File file = new File(StringUtils.isEmpty(folder) ? "." : folder, "Signature_" + System.currentTimeMillis() + ".txt");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes("iso-8859-1"));
        } catch (IOException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return -1;
        }
        r.SigFileName = file.getPath();
        return 0;
    }
}
