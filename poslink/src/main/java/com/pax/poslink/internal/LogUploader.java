/*
 * Uploads log files over SFTP as one zip archive. uploadLogs splits a token into connection and
 * directory fields, connects through SftpClient, and makes sure the remote directory exists. It
 * then collects the files under a 30 MB cumulative limit, zips them in memory, and puts the
 * archive in that directory. The int result is 0 on success, 1 when no channel opens, 2 for a bad
 * token, a missing library or a failed transfer, 3 when nothing is selected, and 4 when zipping
 * fails.
 */
package com.pax.poslink.internal;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.pax.poslink.LogSetting;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.internal.util.TextUtils;
import com.pax.poslink.internal.util.ZipUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LogUploader {

	/**
	 * 30 * 1024 * 1024 = 31,457,280 bytes, computed in int before the cast, which fits.
	 */
	private static long maxUploadSize = (long) (30 * 1024 * 1024);

	public static String buildLrcToken() {
		String head = "";
		char lrc = POSLinkCommon.lrc("");
		return "" + head + lrc;
	}

	public static int uploadLogs(String inputToken, String[] filePaths, UploadResult uploadResult) {
		inputToken = StringUtils.nullIfEmpty(TextUtils.unwrap(StringUtils.normalize(inputToken)));
		if (inputToken == null)
			return 2;

		SftpClient client = new SftpClient();
		String[] split = inputToken.split("");

		// Fewer than six fields returns 2 before any connection. Field 5 is stored in
		// uploadResult.sn next, so it stays set even when later steps fail.
		if (split.length < 6)
			return 2;

		uploadResult.sn = split[5];
		//check jsch exists
		if(findJSch() == null){
			LogStaticWrapper.getLog().e("POSLink upload log error, Please add the JSch library.");
			return 2;
		}
		// Field 0 is the host, field 1 the port, field 3 the user name and field 4 the password.
		ChannelSftp channel = client.connect2(split[0], StringUtils.parseInt(split[1]), split[3], split[4]);
		if (channel == null)
			return 1;

		// The remote directory is "/" + field 2 + "/" + field 5, so fields "logs" and "123" give
		// "/logs/123".
		ensureRemoteDir(channel, "/" + (split[2]) + "/" + split[5]);

		ByteArrayOutputStream ou = new ByteArrayOutputStream();
		long totalSize = 0;
		List<File> fileList = new ArrayList<>();
		//if files is null or empty, upload all files in folder
		if (filePaths == null || filePaths.length == 0) {
			File dir = new File(LogSetting.getOutputPath());
			File[] files = dir.listFiles();
			// listFiles returns null for a missing or unreadable folder, which is treated as
			// empty.
			for (File f : files == null ? new File[0] : files) {
				if (f.isFile() && f.getName().endsWith(".log")) {
					totalSize += f.length();
					// The running total includes the file that crosses the limit, but that file is
					// not added, and the loop stops. With 20 MB and then 15 MB, only the first
					// file is zipped.
					if (totalSize > maxUploadSize) {
						LogStaticWrapper.getLog().v("File size exceeds 30M.");
						break;
					}
					fileList.add(f);
				}
			}
		} else {
			for (String filePath : filePaths) {
				File file  = new File(filePath);
				// File.length is 0 for a path that does not exist, so such a path is still added
				// and counts nothing toward the limit.
				totalSize += file.length();
				if (totalSize > maxUploadSize) {
					LogStaticWrapper.getLog().v("File size exceeds 30M.");
					break;
				}
				fileList.add(file);
			}
		}

		// Status 3 covers both no files found and every selected file having length zero.
		if (totalSize == 0){
			client.disconnect();
			return 3;
		}
		try {

			ZipUtils.zipFiles(fileList, ou);
		}catch (Exception e) {
			LogStaticWrapper.getLog().exceptionLog(e);
			client.disconnect();
			return 4;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(ou.toByteArray());
		try {
			// If ensureRemoteDir failed to create the directory, this cd throws and the method
			// returns 2.
			channel.cd("/" + (split[2]) + "/" + split[5]);
			Date date = Calendar.getInstance().getTime();
			DateFormat format = new SimpleDateFormat("");
			String dateString = format.format(date);
			channel.put(bais, "" + dateString + ".zip");
		} catch (SftpException e) {
			LogStaticWrapper.getLog().exceptionLog(e);
			client.disconnect();
			return 2;
		}

		client.disconnect();
		try {
			ou.close();
		} catch (IOException e) {
		}
		return 0;
	}

	/**
	 * Tries the full path first. On failure it walks the components, creating each one that cannot
	 * be entered, and stops silently at the first mkdir failure.
	 */
	private static void ensureRemoteDir(ChannelSftp channel, String dir) {
		try {
			channel.cd(dir);
		} catch (SftpException e) {
			String path = "";
			// For "/logs/123" the split yields "", "logs" and "123", so the paths tried are "/",
			// "//logs" and "//logs/123".
			for (String single : dir.split("/")) {
				LogStaticWrapper.getLog().v(single);
				path += "/" + single;
				try {
					channel.cd(path);
				} catch (SftpException e1) {
					try {
						channel.mkdir(path);
					} catch (SftpException e2) {
						return;
					}
				}
			}
		}
	}

	private static Object findJSch() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = LogUploader.class.getClassLoader();
		}
		try {
			return loader.loadClass("");
		} catch (ClassNotFoundException e) {
			// A null result here makes uploadLogs return 2 before any connection is attempted.
			return null;
		}
	}
}
